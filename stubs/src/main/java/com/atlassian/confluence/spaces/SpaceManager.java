// Stand-in for the host: spaces held in memory for one run.
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private long nextId = 1;

    public Space createSpace(String key, String name, String creatorName) {
        Space space = new Space(key);
        space.setId(nextId++);
        space.setName(name);
        space.setCreatorName(creatorName);
        space.setCreationDate(new Date());
        spaces.put(key, space);
        return space;
    }

    public Space getSpace(String key) { return key == null ? null : spaces.get(key); }

    public List<Space> getAllSpaces() { return new ArrayList<>(spaces.values()); }
}

// Stand-in for the host: spaces held in memory for one run.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpaceManager {
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private long nextId = 1;

    public Space createSpace(String key, String name, String creatorName) {
        Space space = new Space(key);
        space.setId(nextId++);
        space.setName(name);
        space.setCreatorName(creatorName);
        space.setCreationDate(new Date());
        // Logged-in users view and edit a new space, its creator administers it.
        space.getPermissions().put(SpacePermissionManager.VIEWSPACE_PERMISSION, new LinkedHashSet<>(Set.of(UserAccessor.GROUP_CONFLUENCE_USERS)));
        space.getPermissions().put(SpacePermissionManager.EDITSPACE_PERMISSION, new LinkedHashSet<>(Set.of(UserAccessor.GROUP_CONFLUENCE_USERS)));
        if (creatorName != null) space.getPermissions().put(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, new LinkedHashSet<>(Set.of(creatorName)));
        spaces.put(key, space);
        return space;
    }

    public Space getSpace(String key) { return key == null ? null : spaces.get(key); }

    public List<Space> getAllSpaces() { return new ArrayList<>(spaces.values()); }
}

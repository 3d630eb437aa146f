// Stand-in for the host: spaces held in memory for one run, found by their key in any case.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.user.User;
import host.Host;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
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
        // Logged-in users view, edit, comment, attach, blog, remove and export in a new space, its creator administers it.
        for (String permission : new String[] {SpacePermissionManager.VIEWSPACE_PERMISSION, SpacePermissionManager.EDITSPACE_PERMISSION,
                "COMMENT", "CREATEATTACHMENT", "EDITBLOG", "REMOVEPAGE", "EXPORTSPACE"}) {
            space.getPermissions().put(permission, new LinkedHashSet<>(Set.of(UserAccessor.GROUP_CONFLUENCE_USERS)));
        }
        if (creatorName != null) space.getPermissions().put(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, new LinkedHashSet<>(Set.of(creatorName)));
        spaces.put(key.toLowerCase(), space);
        if (Host.get() != null) Host.get().index.reIndex(space);
        return space;
    }

    /** Keeps the space's changes, and the space itself if it is new. */
    public void saveSpace(Space space) {
        if (space.getId() == 0) space.setId(nextId++);
        if (space.getCreationDate() == null) space.setCreationDate(new Date());
        space.setLastModificationDate(new Date());
        spaces.put(space.getKey().toLowerCase(), space);
        if (Host.get() != null) Host.get().index.reIndex(space);
    }

    public Space getSpace(String key) { return key == null ? null : spaces.get(key.toLowerCase()); }

    public List<Space> getAllSpaces() { return new ArrayList<>(spaces.values()); }

    /** The user's personal space, whose key is "~" and the user's name. */
    public Space getPersonalSpace(String username) { return getSpace("~" + username); }

    public List<Space> getSpacesByType(SpaceType type) {
        return spaces.values().stream().filter(s -> s.getSpaceType() == type).collect(Collectors.toList());
    }

    /** The spaces the user may view, as the host's permissions say. */
    public List<Space> getPermittedSpaces(User user) {
        return spaces.values().stream().filter(s -> Host.get().permissions.hasPermission(user, Permission.VIEW, s))
                .collect(Collectors.toList());
    }

    /** The spaces the query's user may view, of the query's type if it names one. */
    public ListBuilder<Space> getSpaces(SpacesQuery query) {
        return new ListBuilder<>(getPermittedSpaces(query.getUser()).stream()
                .filter(s -> query.getSpaceType() == null || s.getSpaceType() == query.getSpaceType()).collect(Collectors.toList()));
    }

    /** How many pages the space holds. */
    public int findPageTotal(Space space) { return Host.get().pages.getPages(space, true).size(); }

    /**
     * Moves the page with its descendants under the new parent (or to the top of the new space
     * if the parent is null) and into the new space; the moved pages are added to pagesToIndex.
     * The flag is not used here.
     */
    public void moveHierarchy(Page page, Page newParent, Space newSpace, User user, boolean flag, List pagesToIndex) {
        page.setParent(newParent);
        List<Page> moved = page.getDescendants();
        moved.add(0, page);
        for (Page p : moved) {
            p.setSpace(newSpace);
            pagesToIndex.add(p);
        }
    }
}

// Stand-in for the host: a page or a blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.SpaceContentEntityObject;
import host.Host;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractPage extends SpaceContentEntityObject {
    /** "view" or "edit" to the users and groups the page is restricted to; none: not restricted. */
    private final Map<String, Set<String>> restrictions = new LinkedHashMap<>();

    /** A title must hold more than blanks. */
    public static boolean isValidPageTitle(String title) { return title != null && !title.trim().isEmpty(); }

    public Map<String, Set<String>> getRestrictions() { return restrictions; }

    /** A page's content permissions are its restrictions: "View" or "Edit" to a user or group name. */
    public ContentPermission getContentPermission(String type) {
        ContentPermissionSet set = getContentPermissionSet(type);
        return set == null ? null : set.iterator().next();
    }

    public ContentPermissionSet getContentPermissionSet(String type) {
        Set<String> names = restrictions.get(type.toLowerCase(Locale.ROOT));
        if (names == null || names.isEmpty()) return null;
        ContentPermissionSet set = new ContentPermissionSet(type);
        for (String name : names) {
            set.addContentPermission(Host.get().users.getUser(name) != null
                    ? ContentPermission.createUserPermission(type, name) : ContentPermission.createGroupPermission(type, name));
        }
        return set;
    }

    public void addPermission(ContentPermission permission) {
        restrictions.computeIfAbsent(permission.getType().toLowerCase(Locale.ROOT), t -> new LinkedHashSet<>())
                .add(permission.isUserPermission() ? permission.getUserName() : permission.getGroupName());
    }

    /** The comments that answer the page itself, not another comment. */
    public List<Comment> getPageLevelComments() {
        return getComments().stream().filter(c -> c.getParent() == null).collect(Collectors.toList());
    }
}

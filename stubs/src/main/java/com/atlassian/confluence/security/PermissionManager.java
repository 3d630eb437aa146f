// Stand-in for the host: administrators may do everything, users view and edit, anonymous users
// only view; a user named in a content's edit restrictions is the only one who may edit it.
package com.atlassian.confluence.security;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PermissionManager {
    private final UserAccessor userAccessor;
    /** Content id to the user names that alone may edit it. */
    private final Map<Long, Set<String>> editRestrictions = new LinkedHashMap<>();

    public PermissionManager(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) return true;
        if (permission == Permission.VIEW) return true;
        if (user == null || permission == Permission.ADMINISTER) return false;
        if (target instanceof ContentEntityObject) {
            Set<String> restricted = editRestrictions.get(((ContentEntityObject) target).getId());
            return restricted == null || restricted.contains(user.getName());
        }
        return true;
    }

    public boolean isConfluenceAdministrator(User user) { return userAccessor.isSuperUser(user); }

    public boolean isGlobalAdministrator(User user) { return isConfluenceAdministrator(user); }

    public boolean isSystemAdministrator(User user) { return isConfluenceAdministrator(user); }

    public Map<Long, Set<String>> getEditRestrictions() { return editRestrictions; }
}

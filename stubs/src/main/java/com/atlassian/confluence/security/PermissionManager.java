// Stand-in for the host: administrators may do everything, users view and edit, anonymous users
// only view.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

public class PermissionManager {
    private final UserAccessor userAccessor;

    public PermissionManager(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public boolean hasPermission(User user, Permission permission, Object target) {
        if (isConfluenceAdministrator(user)) return true;
        if (permission == Permission.VIEW) return true;
        return user != null && permission != Permission.ADMINISTER;
    }

    public boolean isConfluenceAdministrator(User user) { return userAccessor.isSuperUser(user); }

    public boolean isGlobalAdministrator(User user) { return isConfluenceAdministrator(user); }
}

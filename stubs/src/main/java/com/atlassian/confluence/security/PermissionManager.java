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

    /** The container to ask for site-wide rights, e.g. whether a user may create spaces. */
    public static final Object TARGET_APPLICATION = "TARGET_APPLICATION";

    /** The entities of the list the user holds the permission on, in the list's order. */
    public <T> java.util.List<T> getPermittedEntities(User user, Permission permission, java.util.List<T> entities) {
        java.util.List<T> permitted = new java.util.ArrayList<>();
        for (T entity : entities) {
            if (hasPermission(user, permission, entity)) permitted.add(entity);
        }
        return permitted;
    }

    /** Creating content of any type in a container (a space, or TARGET_APPLICATION) takes the right to edit it. */
    public boolean hasCreatePermission(User user, Object container, Class<?> typeToCreate) {
        return hasPermission(user, Permission.EDIT, container);
    }
}

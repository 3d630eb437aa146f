// Stand-in for the host: what a user may do with spaces, asked of the host's space permission rules
// and, for site-wide rights and exports, of its permission manager.
package com.atlassian.confluence.security.delegate;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import host.Host;

public class SpacePermissionsDelegate {
    private static SpacePermissionManager spacePermissions() {
        return (SpacePermissionManager) Host.get().container.getBean("spacePermissionManager");
    }

    public boolean canView(User user, Space space) {
        return spacePermissions().hasPermission(SpacePermissionManager.VIEWSPACE_PERMISSION, space, user);
    }

    public boolean canEdit(User user, Space space) {
        return spacePermissions().hasPermission(SpacePermissionManager.EDITSPACE_PERMISSION, space, user);
    }

    public boolean canAdminister(User user, Space space) {
        return spacePermissions().hasPermission(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, space, user);
    }

    /** Whether the user may export the target (a space or its description). */
    public boolean canExport(User user, Object target) { return Host.get().permissions.hasPermission(user, Permission.EXPORT, target); }

    /** Whether the user may create a space: the container is PermissionManager.TARGET_APPLICATION. */
    public boolean canCreate(User user, Object container) { return Host.get().permissions.hasCreatePermission(user, container, Space.class); }
}

// Stand-in for the host: what a user may do in a space. Administrators may do everything, everyone
// may view a space, users may do the rest, except administering a space, which its creator may do.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

public class SpacePermissionManager {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String EDITSPACE_PERMISSION = "EDITSPACE";
    public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";

    private final UserAccessor userAccessor;

    public SpacePermissionManager(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public boolean hasPermission(String permission, Space space, User user) {
        if (userAccessor.isSuperUser(user)) return true;
        if (VIEWSPACE_PERMISSION.equals(permission)) return true;
        if (user == null) return false;
        if (ADMINISTER_SPACE_PERMISSION.equals(permission)) {
            return space != null && user.getName().equals(space.getCreatorName());
        }
        return true;
    }
}

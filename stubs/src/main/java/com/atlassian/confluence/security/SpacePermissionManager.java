// Stand-in for the host: what a user may do in a space. Administrators may do everything. A space
// grants each permission (VIEWSPACE, EDITSPACE, SETSPACEPERMISSIONS, …) to users and groups, or to
// everyone as "anonymous"; those who administer a space (SETSPACEPERMISSIONS) hold every permission
// in it. A new space lets logged-in users view and edit it, and its creator administer it.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import java.util.Set;

public class SpacePermissionManager {
    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String EDITSPACE_PERMISSION = "EDITSPACE";
    public static final String ADMINISTER_SPACE_PERMISSION = "SETSPACEPERMISSIONS";
    /** The global permission (asked with no space) to use the site, which logged-in users hold. */
    public static final String USECONFLUENCE_PERMISSION = "USECONFLUENCE";
    /** The grantee that stands for everyone, logged in or not. */
    public static final String ANONYMOUS = "anonymous";

    private final UserAccessor userAccessor;

    public SpacePermissionManager(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public boolean hasPermission(String permission, Space space, User user) {
        if (userAccessor.isSuperUser(user)) return true;
        if (space == null) return user != null && permission.equals(USECONFLUENCE_PERMISSION);
        return includes(space.getPermissions().get(permission), user)
                || includes(space.getPermissions().get(ADMINISTER_SPACE_PERMISSION), user);
    }

    /** Whether the names (users, groups, "anonymous") include the user. */
    boolean includes(Set<String> names, User user) {
        if (names == null) return false;
        for (String name : names) {
            if (name.equals(ANONYMOUS)) return true;
            if (user != null && (name.equals(user.getName()) || userAccessor.hasMembership(name, user.getName()))) return true;
        }
        return false;
    }
}

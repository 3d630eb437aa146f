// Stand-in for the host: answers the questions of templates and macros from the host's permissions.
package com.atlassian.confluence.security;

import com.atlassian.user.User;
import host.Host;

public class PermissionHelper {
    /** Whether the user may view the target (e.g. another user's profile). */
    public boolean canView(User user, Object target) {
        return Host.get().permissions.hasPermission(user, Permission.VIEW, target);
    }
}

// Stand-in for the host: the base of the actions that administer a space. Only the space's
// administrators and the site's may run them, when the space is required.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.security.Permission;

public abstract class AbstractSpaceAdminAction extends AbstractSpaceAction {
    public boolean isSpaceRequired() { return true; }

    public boolean isPermitted() {
        if (getSpace() == null) return !isSpaceRequired() || isSuperUser();
        return permissionManager.hasPermission(getRemoteUser(), Permission.ADMINISTER, getSpace());
    }
}

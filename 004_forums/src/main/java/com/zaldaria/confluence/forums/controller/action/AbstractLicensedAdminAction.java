/*
 * Admin variant of the licensed action. Permission needs a valid license and, through
 * short-circuit evaluation, an administrator check that runs only when licensed.
 */
package com.zaldaria.confluence.forums.controller.action;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.xwork.ParameterSafe;

public class AbstractLicensedAdminAction extends AbstractLicensedAction {
    private PermissionManager permissionManager;

    @Override
    @ParameterSafe
    public boolean isPermitted() {
        return super.isPermitted() && permissionManager.isConfluenceAdministrator(getAuthenticatedUser());
    }

    @ParameterSafe
    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }
}

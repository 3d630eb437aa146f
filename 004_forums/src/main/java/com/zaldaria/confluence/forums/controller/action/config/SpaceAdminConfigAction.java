/*
 * Shared guards for space-level forum configuration actions. Each helper checks one condition for
 * the current space and user, and the view and space-required checks also record an action error
 * before reporting failure. Callers should run noSpaceSpecified first, because the other two pass
 * the space on or read its name.
 */
package com.zaldaria.confluence.forums.controller.action.config;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

public abstract class SpaceAdminConfigAction extends SpaceAdminAction {
    protected static final String ACCESS_DENIED = "accessDenied";

    protected boolean isNotSpaceAdmin() {
        return !spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", getSpace(), getAuthenticatedUser());
    }

    protected boolean noViewSpacePermission() {
        if (!spacePermissionManager.hasPermission("VIEWSPACE", getSpace(), getAuthenticatedUser())) {
            addActionError(getText("com.zaldaria.confluence.restforum.space.available.forums.space.no.permission", new String[]{getSpace().getName()}));
            return true;
        }
        return false;
    }

    protected boolean noSpaceSpecified() {
        if (getSpace() == null) {
            addActionError(getText("com.zaldaria.confluence.restforum.space.available.forums.space.required"));
            return true;
        }

        return false;
    }
}

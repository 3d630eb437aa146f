/*
 * Answers permission questions for a user. Checks on content and class targets go to Confluence's
 * PermissionManager, and space-level checks go to SpacePermissionManager. hasPermission turns a
 * configured PermissionsConfig.PermissionType into one concrete check, while the other methods
 * each ask one fixed permission. Both managers are also exposed to callers that need checks not
 * covered here.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * General class for getting user permissions over various entity type.
 */
@Component
public class PermissionsSupport {

    private final PermissionManager permissionManager;
    private final SpacePermissionManager spacePermissionManager;

    @Autowired
    public PermissionsSupport(@ComponentImport PermissionManager permissionManager,
                              @ComponentImport SpacePermissionManager spacePermissionManager) {
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean hasPermission(PermissionsConfig.PermissionType permissionType, User user, AbstractPage page) {
        // Any null argument yields false before either manager is asked.
        if (permissionType == null || user == null || page == null) {
            return false;
        }
        // PAGE_EDIT checks edit rights on the page itself, SPACE_ADMIN checks the
        // SETSPACEPERMISSIONS right on the page's space, and any other type gives false.
        if (PermissionsConfig.PermissionType.PAGE_EDIT.equals(permissionType)) {
            return permissionManager.hasPermission(user, Permission.EDIT, page);
        } else if (PermissionsConfig.PermissionType.SPACE_ADMIN.equals(permissionType)) {
            return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", page.getSpace(), user);
        }
        return false;
    }

    public boolean hasEditPermission(User user, Object target) {
        return permissionManager.hasPermission(user, Permission.EDIT, target);
    }

    public boolean hasViewPermission(User user, Object target) {
        return permissionManager.hasPermission(user, Permission.VIEW, target);
    }

    public boolean hasViewPagePermission(User user, AbstractPage page) {
        return permissionManager.hasPermission(user, Permission.VIEW, page);
    }

    public boolean hasViewSpacePermission(User user, Space space) {
        // The space-level view check uses the VIEWSPACE permission string rather than a Permission
        // constant.
        return spacePermissionManager.hasPermission("VIEWSPACE", space, user);
    }

    /**
     * The Class overloads check the permission against a content type as a whole rather than one
     * object.
     */
    public boolean hasEditPermission(User user, Class targetType) {
        return permissionManager.hasPermission(user, Permission.EDIT, targetType);
    }

    public boolean hasViewPermission(User user, Class targetType) {
        return permissionManager.hasPermission(user, Permission.VIEW, targetType);
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public SpacePermissionManager getSpacePermissionManager() {
        return spacePermissionManager;
    }
}

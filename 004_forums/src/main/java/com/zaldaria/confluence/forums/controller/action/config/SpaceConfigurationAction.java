/*
 * Lets a space administrator view and save the sticky and locking permission types for one space.
 * Permission setters write into a builder loaded lazily from that space's stored permissions.
 * updateSpacePermissions points the builder at the current space key, saves it and rebuilds it
 * from the result. The override flags are read-only here and come from the global permissions,
 * which are fetched at most once per action instance.
 */
package com.zaldaria.confluence.forums.controller.action.config;

import com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.atlassian.xwork.ParameterSafe;
import com.atlassian.xwork.RequireSecurityToken;

public class SpaceConfigurationAction extends SpaceAdminConfigAction {
    private PermissionsConfigBuilder permissionsBuilder;
    private PermissionsConfigRepository permissionsService;
    /**
     * This caches the global config, which only the two override getters use.
     */
    private PermissionsConfig globalPermissions;

    @ParameterSafe
    public String getSpaceConfiguration() {
        // The space check comes before the admin check, so a missing space yields ERROR with a
        // message instead of a permission lookup without a space.
        if (noSpaceSpecified()) {
            return ERROR;
        }

        if (isNotSpaceAdmin()) {
            return ACCESS_DENIED;
        } else {
            loadConfiguration();

            return SUCCESS;
        }
    }

    @ParameterSafe
    @RequireSecurityToken(true)
    public String updateSpacePermissions() {
        if (noSpaceSpecified()) {
            return ERROR;
        }

        if (isNotSpaceAdmin()) {
            return ACCESS_DENIED;
        }

        // toSpace ties the builder to this request's space key, so values bound through the
        // setters are saved for the current space.
        permissionsBuilder = getPermissionsBuilder().toSpace(getSpaceKey());
        PermissionsConfig savedConfig = permissionsService.saveSpacePermissions(permissionsBuilder);
        // Rebuilding from the saved entity makes the getters report the stored values.
        permissionsBuilder = PermissionsConfigBuilder.spacePermissionsBuilderFrom(savedConfig);

        return SUCCESS;
    }

    @ParameterSafe
    public String getStickyPermission() {
        return getPermissionsBuilder().getStickyPermission().name();
    }

    @ParameterSafe
    public void setStickyPermission(String stickyPermission) {
        // A null from fromString leaves the loaded sticky permission unchanged.
        PermissionsConfig.PermissionType permission = PermissionsConfig.PermissionType.fromString(stickyPermission);

        if (permission != null) {
            getPermissionsBuilder().withStickyPermission(permission);
        }
    }

    @ParameterSafe
    public String getLockingPermission() {
        return getPermissionsBuilder().getLockingPermission().name();
    }

    @ParameterSafe
    public void setLockingPermission(String lockingPermission) {
        // As with sticky, an unparsed value is ignored rather than cleared.
        PermissionsConfig.PermissionType permission = PermissionsConfig.PermissionType.fromString(lockingPermission);

        if (permission != null) {
            getPermissionsBuilder().withLockingPermission(permission);
        }
    }

    @ParameterSafe
    public void setForumPermissionsService(PermissionsConfigRepository permissionsConfigService) {
        this.permissionsService = permissionsConfigService;
    }

    @ParameterSafe
    public boolean isStickySpaceOverride() {
        // Overrides come from the global config, not from this space, and are exposed only for
        // display; there is no setter.
        return getGlobalPermissions().isStickySpaceOverride();
    }

    @ParameterSafe
    public boolean isLockingSpaceOverride() {
        return getGlobalPermissions().isLockingSpaceOverride();
    }

    private void loadConfiguration() {
        PermissionsConfig permissions = permissionsService.getSpacePermissions(getSpaceKey());

        permissionsBuilder = PermissionsConfigBuilder.spacePermissionsBuilderFrom(permissions);
    }

    private PermissionsConfigBuilder getPermissionsBuilder() {
        if (permissionsBuilder == null) {
            // Lazy loading lets setters that run before the action method modify this space's
            // stored values rather than an empty builder.
            permissionsBuilder = PermissionsConfigBuilder.spacePermissionsBuilderFrom(
                    permissionsService.getSpacePermissions(getSpaceKey()));
        }

        return permissionsBuilder;
    }

    private PermissionsConfig getGlobalPermissions() {
        if (globalPermissions == null) {
            globalPermissions = permissionsService.getGlobalPermissions();
        }

        return globalPermissions;
    }


}

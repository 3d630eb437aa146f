package com.zaldaria.confluence.forums.dao.repository;

import com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.atlassian.activeobjects.tx.Transactional;

/**
 * Methods for saving and retrieving permissions configuration to/from
 * the database.
 */
@Transactional
public interface PermissionsConfigRepository
{
    /**
     * Returns the global locking and sticky permissions
     *
     * @return {@link PermissionsConfig} permissions
     */
    PermissionsConfig getGlobalPermissions();

    /**
     * Returns the locking and sticky permissions for the provided
     * space key
     *
     * @param spaceKey the key of the requested space
     *
     * @return {@link PermissionsConfig} permissions
     */
    PermissionsConfig getSpacePermissions(String spaceKey);

    /**
     * Returns the sticky permission for the provided
     * space key
     *
     * @param spaceKey the key of the requested space
     *
     * @return {@link PermissionsConfig.PermissionType} permission
     */
    PermissionsConfig.PermissionType getStickyPermissionsForSpace(String spaceKey);

    /**
     * Returns the locking permission for the provided
     * space key
     *
     * @param spaceKey the key of the requested space
     *
     * @return {@link PermissionsConfig.PermissionType} permissions
     */
    PermissionsConfig.PermissionType getLockingPermissionsForSpace(String spaceKey);

    /**
     * Saves the global locking and sticky permissions
     *
     * @param permissionsConfig {@link com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder}
     * @return {@link PermissionsConfig} saved object
     */
    PermissionsConfig saveGlobalPermissions(PermissionsConfigBuilder permissionsConfig);

    /**
     * Saves the space locking and sticky permissions
     *
     * @param permissionsConfig {@link com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder}
     * @return {@link PermissionsConfig} saved object
     */
    PermissionsConfig saveSpacePermissions(PermissionsConfigBuilder permissionsConfig);
}

/*
 * Stores forum locking and sticky permissions as PermissionsConfig rows, one global row plus
 * optional rows per space, using the base repository's transactional helpers. A space lookup loads
 * the global row, creating a default one if none exists. It then takes the space's own row, or the
 * global row as fallback, and overwrites the sticky and locking values with the global ones unless
 * the global row allows a space override for each. Saves replace rather than update: matching rows
 * are deleted, then a new row is created from the builder converted to global or space scope.
 */
package com.zaldaria.confluence.forums.dao.repository.impl;

import com.zaldaria.confluence.forums.dao.ao.builder.PermissionsConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;
import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.dao.repository.AbstractConfigRepository;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultPermissionsConfigRepository extends AbstractConfigRepository implements PermissionsConfigRepository
{

    @Autowired
    public DefaultPermissionsConfigRepository(@ComponentImport ActiveObjects activeObjects)
    {
        super(activeObjects);
    }

    @Override
    public PermissionsConfig getGlobalPermissions()
    {
        return getOrCreateGlobalPermissions();
    }

    @Override
    public PermissionsConfig getSpacePermissions(String spaceKey)
    {
        // Loaded first so that a global row exists and its override flags can be read; the
        // fallback below may resolve to that same global row.
        PermissionsConfig globalPermissions = getGlobalPermissions();
        PermissionsConfig permissionsConfig = getSpaceOrGlobalPermissions(spaceKey);

        //apply the correct space permission values.
        if (!globalPermissions.isStickySpaceOverride())
        {
            permissionsConfig.setStickyPermission(globalPermissions.getStickyPermission());
        }

        if (!globalPermissions.isLockingSpaceOverride())
        {
            permissionsConfig.setLockingPermission(globalPermissions.getLockingPermission());
        }

        return permissionsConfig;
    }

    @Override
    public PermissionsConfig.PermissionType getStickyPermissionsForSpace(String spaceKey)
    {
        // Each call repeats the full resolution, including the global lookup and the possible
        // creation of a default global row.
        return getSpacePermissions(spaceKey).getStickyPermission();
    }

    @Override
    public PermissionsConfig.PermissionType getLockingPermissionsForSpace(String spaceKey)
    {
        return getSpacePermissions(spaceKey).getLockingPermission();
    }

    @Override
    public PermissionsConfig saveGlobalPermissions(PermissionsConfigBuilder configBuilder)
    {
        if (configBuilder == null) return null;

        PermissionsConfig[] globalPermissions = findGlobalPermissions();
        if (globalPermissions.length > 0)
        {
            deleteConfigs(globalPermissions);
        }

        return createForumPermissions(configBuilder.toGlobal());
    }

    @Override
    public PermissionsConfig saveSpacePermissions(PermissionsConfigBuilder permissions)
    {
        // A null builder or a blank space key returns null without touching stored rows; this also
        // keeps a blank key out of the scope-only query, which would match every space row.
        if (permissions == null || StringUtils.isBlank(permissions.getSpaceKey())) return null;

        String spaceKey = permissions.getSpaceKey();
        PermissionsConfig[] spacePermissions = findSpacePermissions(spaceKey);
        if (spacePermissions.length > 0)
        {
            deleteConfigs(spacePermissions);
        }

        return createForumPermissions(permissions.toSpace(spaceKey));
    }

    private PermissionsConfig getOrCreateGlobalPermissions()
    {
        PermissionsConfig[] permissions = findGlobalPermissions();
        if (permissions.length == 0)
        {
            return createForumPermissions(PermissionsConfigBuilder.defaultGlobalPermissionsBuilder());
        }
        return permissions[0];
    }

    private PermissionsConfig getSpaceOrGlobalPermissions(String spaceKey)
    {
        PermissionsConfig[] permissions = findSpacePermissions(spaceKey);
        if (permissions.length == 0)
        {
            return getOrCreateGlobalPermissions();
        }
        return permissions[0];
    }

    private PermissionsConfig[] findGlobalPermissions()
    {
        return findConfigByScopeAndSpace(PermissionsConfig.class, ForumConfigEntity.Scope.GLOBAL, null);
    }

    private PermissionsConfig[] findSpacePermissions(String spaceKey)
    {
        return findConfigByScopeAndSpace(PermissionsConfig.class, ForumConfigEntity.Scope.SPACE, spaceKey);
    }

    private PermissionsConfig createForumPermissions(PermissionsConfigBuilder permissions)
    {
        return createConfig(PermissionsConfig.class, builderToParams(permissions));
    }

    /**
     * The override flags are stored next to each permission so that getSpacePermissions can read
     * them from the global row.
     */
    private DBParam[] builderToParams(PermissionsConfigBuilder permissions)
    {
        return new DBParam[]{
                param("SCOPE", permissions.getScope()),
                param("SPACE_KEY", permissions.getSpaceKey()),
                param("STICKY", permissions.getStickyPermission()),
                param("STICKY_SPACE_OVERRIDE", permissions.isStickySpaceOverride()),
                param("LOCKING", permissions.getLockingPermission()),
                param("LOCKING_SPACE_OVERRIDE", permissions.isLockingSpaceOverride())
        };
    }
}

/*
 * Stores activity score settings as ActivityScoreConfig rows, one global row plus optional rows
 * per space key, using the base repository's find, delete and create helpers. A space read returns
 * that space's own row or falls back to the global row. The global read inserts a default row when
 * none exists, so the single-row getters always hand back a row. Saving the global settings
 * replaces rows: existing global rows are deleted, then a fresh row is created from the builder
 * converted to global scope.
 */
package com.zaldaria.confluence.forums.dao.repository.impl;

import com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;
import com.zaldaria.confluence.forums.dao.repository.AbstractConfigRepository;
import com.zaldaria.confluence.forums.dao.repository.ActivityScoreConfigRepository;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import net.java.ao.DBParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultActivityScoreConfigRepository extends AbstractConfigRepository implements ActivityScoreConfigRepository
{

    @Autowired
    public DefaultActivityScoreConfigRepository(@ComponentImport ActiveObjects activeObjects)
    {
        super(activeObjects);
    }

    @Override
    public ActivityScoreConfig[] getGlobalActivityScoreConfig()
    {
        return findGlobalActivityScoreConfig();
    }

    @Override
    public ActivityScoreConfig getOrCreateGlobalActivityScoreConfig()
    {
        // When several global rows exist, only the first is returned; with none, a row from the
        // default builder is inserted, so the first read on an empty table writes to the database.
        ActivityScoreConfig[] activityScoreConfigs = findGlobalActivityScoreConfig();
        if (activityScoreConfigs.length == 0)
        {
            return createActivityScoreConfig(ActivityScoreConfigBuilder.defaultGlobalActivityScoreBuilder());
        }
        return activityScoreConfigs[0];
    }

    @Override
    public ActivityScoreConfig getSpaceActivityScoreConfig(String spaceKey)
    {
        return getSpaceOrGlobalPermissions(spaceKey);
    }

    @Override
    public ActivityScoreConfig saveGlobalActivityScoreConfig(ActivityScoreConfigBuilder configBuilder)
    {
        // A null builder leaves the stored rows untouched and yields null.
        if (configBuilder == null) return null;

        // Find, delete and create each open their own transaction through the base helpers rather
        // than sharing one.
        ActivityScoreConfig[] globalActivityScoreConfig = findGlobalActivityScoreConfig();
        if (globalActivityScoreConfig.length > 0)
        {
            deleteConfigs(globalActivityScoreConfig);
        }

        return createActivityScoreConfig(configBuilder.toGlobal());
    }

    private ActivityScoreConfig getSpaceOrGlobalPermissions(String spaceKey)
    {
        ActivityScoreConfig[] activityScoreConfigs = findSpaceActivityScoreConfig(spaceKey);
        if (activityScoreConfigs.length == 0)
        {
            return getOrCreateGlobalActivityScoreConfig();
        }
        return activityScoreConfigs[0];
    }

    private ActivityScoreConfig[] findGlobalActivityScoreConfig()
    {
        return findConfigByScopeAndSpace(ActivityScoreConfig.class, ForumConfigEntity.Scope.GLOBAL, null);
    }

    private ActivityScoreConfig[] findSpaceActivityScoreConfig(String spaceKey)
    {
        return findConfigByScopeAndSpace(ActivityScoreConfig.class, ForumConfigEntity.Scope.SPACE, spaceKey);
    }

    private ActivityScoreConfig createActivityScoreConfig(ActivityScoreConfigBuilder configBuilder)
    {
        return createConfig(ActivityScoreConfig.class, builderToParams(configBuilder));
    }

    /**
     * SCOPE and SPACE_KEY carry the values that the base class's queries filter on, and the
     * builder's content age is stored in the AGE_MULTIPLIER column.
     */
    private DBParam[] builderToParams(ActivityScoreConfigBuilder activityScore)
    {
        return new DBParam[]{
                param("SCOPE", activityScore.getScope()),
                param("SPACE_KEY", activityScore.getSpaceKey()),
                param("EDIT_MULTIPLIER", activityScore.getEditMultiplier()),
                param("COMMENT_MULTIPLIER", activityScore.getCommentMultiplier()),
                param("ATTACH_MULTIPLIER", activityScore.getAttachmentMultiplier()),
                param("AGE_MULTIPLIER", activityScore.getContentAge())
        };
    }
}

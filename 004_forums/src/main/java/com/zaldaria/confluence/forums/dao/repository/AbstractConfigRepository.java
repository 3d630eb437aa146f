/*
 * Wraps ActiveObjects lookup, bulk delete and create for forum configuration entities, and runs
 * each one inside its own transaction through executeInTransaction. Subclasses chain them: a find
 * by scope, and optionally space key, returns an array that can be passed straight to
 * deleteConfigs, and createConfig takes column/value pairs built with param. The two query strings
 * are the only filters used, and their placeholders are filled in order with the scope and then
 * the space key.
 */
package com.zaldaria.confluence.forums.dao.repository;

import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract base class for forum configuration entity repositories to promote
 * consistent methods.
 */
public abstract class AbstractConfigRepository
{
    protected static final String CONFIG_SCOPE = "SCOPE = ?";
    protected static final String CONFIG_SCOPE_AND_SPACE = "SCOPE = ? and SPACE_KEY = ?";
    private final ActiveObjects activeObjects;

    protected AbstractConfigRepository(@ComponentImport ActiveObjects activeObjects)
    {
        this.activeObjects = activeObjects;
    }

    protected <E extends ForumConfigEntity> E[] findConfigByScopeAndSpace(final Class<E> entityClass, final ForumConfigEntity.Scope scope, final String spaceKey)
    {
        return activeObjects.executeInTransaction(new TransactionCallback<E[]>()
        {
            @Override
            public E[] doInTransaction()
            {
                // A blank or null key drops the space filter, so the query matches every row of
                // the given scope; global lookups pass null here.
                if (StringUtils.isBlank(spaceKey))
                {
                    return activeObjects.find(entityClass, CONFIG_SCOPE, scope);
                }
                else
                {
                    return activeObjects.find(entityClass, CONFIG_SCOPE_AND_SPACE, scope, spaceKey);
                }
            }
        });
    }

    protected <E extends ForumConfigEntity> void deleteConfigs(final E[] configs)
    {
        activeObjects.executeInTransaction(new TransactionCallback<E>()
        {
            @Override
            public E doInTransaction()
            {
                activeObjects.delete((RawEntity[]) configs);
                return null;
            }
        });
    }

    /**
     * The params must name the entity's columns; subclasses always supply SCOPE and SPACE_KEY so
     * that later finds by scope can match the new row.
     */
    protected <E extends ForumConfigEntity> E createConfig(final Class<E> entityClass, final DBParam[] params)
    {
        return activeObjects.executeInTransaction(new TransactionCallback<E>()
        {
            @Override
            public E doInTransaction()
            {
                return activeObjects.create(entityClass, params);
            }
        });
    }

    protected DBParam param(String key, Object value)
    {
        return new DBParam(key, value);
    }
}

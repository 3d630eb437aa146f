package com.zaldaria.confluence.forums.dao.repository;

import com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;

/**
 * Methods for saving and retrieving activity score configuration to/from
 * the database.
 */
public interface ActivityScoreConfigRepository
{
    /**
     * Returns the global activity score configurations
     *
     * @return {@link com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig} activity score configs
     */
    ActivityScoreConfig[] getGlobalActivityScoreConfig();

    /**
     * Returns the global activity score configuration, creating a default one
     * if none exists
     *
     * @return {@link com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig} activity score config
     */
    ActivityScoreConfig getOrCreateGlobalActivityScoreConfig();

    /**
     * Returns the activity score configurations for the provided
     * space key
     *
     * @param spaceKey the key of the requested space
     *
     * @return {@link com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig} activity score config
     */
    ActivityScoreConfig getSpaceActivityScoreConfig(String spaceKey);

    /**
     * Saves the global activity score configurations
     *
     * @param activityScoreConfig {@link com.zaldaria.confluence.forums.dao.ao.builder.ActivityScoreConfigBuilder}
     * @return {@link com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig} saved object
     */
    ActivityScoreConfig saveGlobalActivityScoreConfig(ActivityScoreConfigBuilder activityScoreConfig);
}

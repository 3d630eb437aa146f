/*
 * Interface for getting a topic's activity score, checking for and creating the global score
 * configuration, and refreshing outdated scores.
 */
package com.zaldaria.confluence.forums.service;

import com.zaldaria.confluence.forums.model.ActivityScore;
import com.atlassian.confluence.pages.Page;

public interface ActivityScoreManager {

    ActivityScore getActivityScore(Page topic);

    boolean hasGlobalActivityScoreConfig();

    void createGlobalActivityScoreConfig();

    void updateOutdatedActivityScores();
}

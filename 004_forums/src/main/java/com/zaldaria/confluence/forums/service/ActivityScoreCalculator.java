package com.zaldaria.confluence.forums.service;

import com.zaldaria.confluence.forums.model.ActivityScore;
import com.atlassian.confluence.pages.Page;

/**
 * This is the main interface for changing the result of the Topic's activity score
 */
public interface ActivityScoreCalculator {

    /**
     * Calculates the activity score for the topic.
     */
    ActivityScore calculateScore(Page topic);

}

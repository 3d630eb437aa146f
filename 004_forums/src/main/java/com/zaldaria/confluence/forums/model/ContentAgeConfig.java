/*
 * Named sets of age thresholds, each with a score multiplier, selected by an
 * ActivityScoreConfig.ContentAge value. Each constant wraps its ActivityScoreDateMultiplier
 * varargs in a read-only list when the class loads. The static getDateMultipliers maps a
 * ContentAge to the matching constant's list, or to an empty list for any unmatched value. The
 * thresholds are counts of minutes, days or months, which ActivityScoreDateMultiplier converts to
 * milliseconds.
 */
package com.zaldaria.confluence.forums.model;

import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ContentAgeConfig {

	/**
	 * Starts with minute-scale thresholds, from 5 minutes at 1.0 to 20 minutes at 0.25, followed
	 * by day-scale entries; Arrays.asList keeps the entries in the order written here.
	 */
	TEST(
    		new ActivityScoreDateMultiplier(5, ActivityScoreDateMultiplier.DatePeriod.MINUTES, 1.0),
    		new ActivityScoreDateMultiplier(10, ActivityScoreDateMultiplier.DatePeriod.MINUTES, 0.75),
    		new ActivityScoreDateMultiplier(15, ActivityScoreDateMultiplier.DatePeriod.MINUTES, 0.5),
    		new ActivityScoreDateMultiplier(20, ActivityScoreDateMultiplier.DatePeriod.MINUTES, 0.25),
    		new ActivityScoreDateMultiplier(120, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.2),
    		new ActivityScoreDateMultiplier(360, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.15),
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.1)
    ),
	/**
	 * Thresholds rise from 120 minutes to 2 months while the multiplier falls from 1.0 to 0.2; for
	 * example the 7 DAYS entry resolves to 7 times DateUtils.DAY_MILLIS with multiplier 0.75.
	 */
	SHORT(
    		new ActivityScoreDateMultiplier(120, ActivityScoreDateMultiplier.DatePeriod.MINUTES, 1.0),
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.9),
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.85),
    		new ActivityScoreDateMultiplier(3, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.8),
    		new ActivityScoreDateMultiplier(7, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.75),
    		new ActivityScoreDateMultiplier(14, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.5),
    		new ActivityScoreDateMultiplier(21, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.4),
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.3),
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.2)
    ),
    /**
     * Rises from 1 day to 6 months with multipliers falling from 1.0 to 0.1, one month apart after
     * the first week.
     */
    MEDIUM(
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.DAYS, 1.0),
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.9),
    		new ActivityScoreDateMultiplier(3, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.85),
    		new ActivityScoreDateMultiplier(7, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.75),
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.6),
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.5),
    		new ActivityScoreDateMultiplier(3, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.4),
    		new ActivityScoreDateMultiplier(4, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.3),
    		new ActivityScoreDateMultiplier(5, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.2),
    		new ActivityScoreDateMultiplier(6, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.1)
    ),
    /**
     * Longest span, 2 days to 12 months, with one entry per month from the first month on;
     * multipliers fall from 1.0 to 0.1.
     */
    LONG(
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.DAYS, 1.0),
    		new ActivityScoreDateMultiplier(5, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.9),
    		new ActivityScoreDateMultiplier(7, ActivityScoreDateMultiplier.DatePeriod.DAYS, 0.85),
    		new ActivityScoreDateMultiplier(1, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.75),
    		new ActivityScoreDateMultiplier(2, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.7),
    		new ActivityScoreDateMultiplier(3, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.6),
    		new ActivityScoreDateMultiplier(4, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.5), 
    		new ActivityScoreDateMultiplier(5, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.45),
    		new ActivityScoreDateMultiplier(6, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.4),
    		new ActivityScoreDateMultiplier(7, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.35),
    		new ActivityScoreDateMultiplier(8, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.3),
    		new ActivityScoreDateMultiplier(9, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.25),
    		new ActivityScoreDateMultiplier(10, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.2), 
    		new ActivityScoreDateMultiplier(11, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.15), 
    		new ActivityScoreDateMultiplier(12, ActivityScoreDateMultiplier.DatePeriod.MONTHS, 0.1)
    );

    /**
     * Read-only view over the constructor's varargs array, shared by every caller of this
     * constant.
     */
    private final List<ActivityScoreDateMultiplier> ageMultipliers;

    ContentAgeConfig(final ActivityScoreDateMultiplier... dateMultipliers) {
        ageMultipliers = Collections.unmodifiableList(Arrays.asList(dateMultipliers));
    }
    
    /**
     * Switching on a null contentAge throws NullPointerException, so callers must pass a value.
     */
    public static List<ActivityScoreDateMultiplier> getDateMultipliers(final ActivityScoreConfig.ContentAge contentAge) {
        switch (contentAge) {
            case SHORT:
                return SHORT.getDateMultipliers();
            case MEDIUM:
                return MEDIUM.getDateMultipliers();
            case LONG:
                return LONG.getDateMultipliers();
            case TEST:
                return TEST.getDateMultipliers();
            // Any ContentAge not matched above gets an empty, immutable list rather than null.
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Returns the same unmodifiable list on each call; changing it throws
     * UnsupportedOperationException.
     */
    public List<ActivityScoreDateMultiplier> getDateMultipliers() {
        return ageMultipliers;
    }
}

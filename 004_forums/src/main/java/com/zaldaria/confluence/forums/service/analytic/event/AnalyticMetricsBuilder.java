/*
 * Builds the flat string map of metrics attached to each analytics event. Callers chain setters,
 * each of which puts one key and returns the builder, and then call build, which adds the app name
 * and the current date last. The metric keys are fixed constants grouped by kind: default, space,
 * user and group.
 */
package com.zaldaria.confluence.forums.service.analytic.event;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnalyticMetricsBuilder {

    private static final String PLUGIN_KEY = "com.zaldaria.confluence.forums";

    // Default metrics
    private static final String APP_NAME = "app-name";
    private static final String EVENT_DATE = "event-date";
    private static final String APP_VERSION = "app-version";
    private static final String ACTION = "Action";

    // Space metrics
    private static final String SPACE_TYPE = "spaceType";
    private static final String SPACE_ID = "spaceID";

    // User metrics
    private static final String USER_TYPE = "userType";
    private static final String USER_ID = "userID";
    private static final String TRIGGERED_BY = "triggeredBy";

    // Group metrics
    private static final String GROUP_ID = "groupID";


    // Metrics container
    private Map<String, String> metricsMap = new HashMap<>();

    /**
     * Because the defaults are put last, they overwrite any earlier value under the same keys;
     * calling build again refreshes the event date in the same map.
     */
    public Map<String, String> build() {
        // Add default metrics

        metricsMap.put(APP_NAME, PLUGIN_KEY);
        // Date.toString gives a human-readable timestamp in the JVM's default time zone, not an
        // ISO or epoch value.
        metricsMap.put(EVENT_DATE, new Date().toString());
        return metricsMap;
    }

    public AnalyticMetricsBuilder setTriggeredBy(String user) {
        metricsMap.put(TRIGGERED_BY, user);
        return this;
    }

    public AnalyticMetricsBuilder setAppVersion(String appVersion) {
        metricsMap.put(APP_VERSION, appVersion);
        return this;
    }

    public AnalyticMetricsBuilder setAction(String action) {
        metricsMap.put(ACTION, action);
        return this;
    }

    public AnalyticMetricsBuilder setSpaceType(String spaceType) {
        metricsMap.put(SPACE_TYPE, spaceType);
        return this;
    }

    public AnalyticMetricsBuilder setSpaceID(String spaceID) {
        metricsMap.put(SPACE_ID, spaceID);
        return this;
    }

    public AnalyticMetricsBuilder setUserType(String userType) {
        metricsMap.put(USER_TYPE, userType);
        return this;
    }

    public AnalyticMetricsBuilder setUserID(String userId) {
        metricsMap.put(USER_ID, userId);
        return this;
    }

    public AnalyticMetricsBuilder setGroupID(String groupId) {
        metricsMap.put(GROUP_ID, groupId);
        return this;
    }

}

/*
 * Carries one immutable flag telling whether analytics is enabled, read through
 * isAnalyticsStateEnabled.
 */
package com.zaldaria.confluence.forums.model;

public class AnalyticServiceStateModel {
    private final boolean analyticsEnabled;

    public AnalyticServiceStateModel(boolean analyticsEnabled) {
        this.analyticsEnabled = analyticsEnabled;
    }

    public boolean isAnalyticsStateEnabled() {
        return analyticsEnabled;
    }
}

package com.zaldaria.confluence.forums.service.analytic.event;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.pages.AbstractPage;

/*
 Analytic Strategy to be responsible for tracking analytics of Confluence Forums.
 Events can be reported for two different objects:
 1. AbstractPage
 2. ConversionContext
*/

public interface AnalyticStrategy {
    /**
     * eventName names the tracked event; eventType is recorded as its action.
     */
    void reportEventAnalytics(AbstractPage abstractPage, String eventName, String eventType);

    void reportEventAnalytics(ConversionContext conversionContext, String eventName, String eventType);
}

/*
 * Reports forum events to Segment analytics without blocking the caller. Each reportEventAnalytics
 * overload only submits a task to an executor; the task finds the space, wraps it with the event
 * type in AnalyticsEventData, turns that into a metrics map through AnalyticMetricsBuilder and
 * UserAnalyticMetrics, and sends a SegmentTrackAnalytic through the analytics service. The two
 * overloads differ only in how they reach the space: directly from a page, or from a conversion
 * context's entity.
 */
package com.zaldaria.confluence.forums.service.analytic.event;

import com.zaldaria.analytic.concurrent.ExecutorServiceManager;
import com.zaldaria.analytic.metadata.PluginMetadataProvider;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.AnalyticService;
import com.zaldaria.confluence.forums.model.AnalyticsEventData;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.atlassian.sal.api.license.LicenseHandler;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SegmentAnalyticStrategy implements AnalyticStrategy {
    private static final String NO_SPACE_DEFINED = "no-space-defined";

    private final AnalyticService analyticService;
    private final ExecutorServiceManager executorServiceManager;
    private final PluginMetadataProvider pluginMetadataProvider;

    private final UserAnalyticMetrics userAnalyticMetrics;

    private final LicenseHandler licenseHandler;

    @Autowired
    public SegmentAnalyticStrategy(AnalyticService analyticService, UserAnalyticMetrics userAnalyticMetrics,
                                   @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                                   @Qualifier("pluginMetadataProvider") PluginMetadataProvider pluginMetadataProvider,
                                   @ComponentImport LicenseHandler licenseHandler) {
        this.analyticService = analyticService;
        // The executor is built from the thread-local delegate factory, and the user metrics read
        // AuthenticatedUserThreadLocal inside the submitted task, on the executor's thread.
        this.executorServiceManager = new ExecutorServiceManager(threadLocalDelegateExecutorFactory);
        this.userAnalyticMetrics = userAnalyticMetrics;
        this.pluginMetadataProvider = pluginMetadataProvider;
        this.licenseHandler = licenseHandler;
    }

    @Override
    public void reportEventAnalytics(AbstractPage abstractPage, String eventName, String eventType) {
        // The page's space is read inside the task, so any error it raises is on the worker thread
        // and does not reach the caller.
        executorServiceManager.getExecutorService().submit(() -> {
            Space space = abstractPage.getSpace();
            AnalyticsEventData analyticsEventData = AnalyticsEventData.builder()
                    .eventType(eventType)
                    .space(space)
                    .build();
            Map<String, String> analyticData = extractAnalyticsData(analyticsEventData);
            trackAnalytics(analyticData, eventName);
        });
    }

    @Override
    public void reportEventAnalytics(ConversionContext conversionContext, String eventName, String eventType) {
        executorServiceManager.getExecutorService().submit(() -> {
            ContentEntityObject entity = conversionContext.getEntity();
            // Content with no entity, or whose entity is not a page, has no space and is reported as no-space-defined.
            Space space = entity instanceof AbstractPage ? ((AbstractPage) entity).getSpace() : null;
            AnalyticsEventData analyticsEventData = AnalyticsEventData.builder()
                    .eventType(eventType)
                    .space(space)
                    .build();
            Map<String, String> analyticData = extractAnalyticsData(analyticsEventData);
            trackAnalytics(analyticData, eventName);
        });
    }

    /**
     * A null space makes both space type and space ID fall back to no-space-defined, while the
     * user type is still worked out with that null space.
     */
    private Map<String, String> extractAnalyticsData(AnalyticsEventData analyticsEventData) {
        Space space = analyticsEventData.getSpace();
        return new AnalyticMetricsBuilder().setAction(analyticsEventData.getEventType())
                .setSpaceType(space != null ? space.getSpaceType().toString() : NO_SPACE_DEFINED)
                .setSpaceID(space != null ? String.valueOf(space.getKey().hashCode()) : NO_SPACE_DEFINED)
                .setTriggeredBy(userAnalyticMetrics.getUserHashCode())
                .setUserType(userAnalyticMetrics.getUserType(space))
                .setUserID(licenseHandler.getServerId())
                .setGroupID(licenseHandler.getServerId())
                .build();
    }

    /**
     * Each event is tagged with the support entitlement number from the plugin metadata, and the
     * event name becomes the Segment track event name.
     */
    private void trackAnalytics(Map<String, String> analyticData, String eventName) {
        Analytic analytic = new SegmentTrackAnalytic(pluginMetadataProvider.get().getSupportEntitlementNumber(),
                eventName, analyticData);
        analyticService.track(analytic);
    }

}

/*
 * Turns events for the forums plugin into analytics. Each plugin event given to trackAnalytic
 * becomes a task on an executor. The task checks the plugin key, builds a track analytic from the
 * SEN and the attribute map that PluginEventMetrics supplies, and hands it to AnalyticService.
 * Events for other plugins are dropped inside the task, after submission, so they still cost one
 * queued task each.
 */
package com.zaldaria.confluence.forums.service.analytic.pluginevent;

import com.zaldaria.analytic.concurrent.ExecutorServiceManager;
import com.zaldaria.analytic.dispatcher.DispatchingFrequency;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.model.SegmentTrackAnalytic;
import com.zaldaria.analytic.service.AnalyticService;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

public class AnalyticPluginEventListener {

    /**
     * Only events whose plugin key equals this string exactly are tracked.
     */
    private static final String PLUGIN_KEY = "com.zaldaria.confluence.forums";
    private final AnalyticService analyticService;
    private final PluginEventMetrics pluginEventMetrics;
    private final ExecutorServiceManager executorServiceManager;

    public AnalyticPluginEventListener(AnalyticService analyticService, PluginEventMetrics pluginEventMetrics,
            @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
        this.analyticService = analyticService;
        // Each listener instance builds its own ExecutorServiceManager from the SAL thread-local
        // delegate executor factory.
        this.executorServiceManager = new ExecutorServiceManager(threadLocalDelegateExecutorFactory);
        this.pluginEventMetrics = pluginEventMetrics;
    }

    @PluginEventListener
    public void trackAnalytic(PluginEvent pluginEvent) {
        // Submission returns at once. Key filtering, metric collection and tracking all run later
        // on the executor thread, not on the thread that published the event.
        executorServiceManager.getExecutorService().submit(() -> {
            if (Boolean.TRUE.equals(pluginEvent.getPlugin().getKey().equals(PLUGIN_KEY))) {
                // The Action attribute is the event class's simple name, so an event of class
                // PluginEnabledEvent is reported with Action=PluginEnabledEvent under the fixed
                // "App-Change" name, dispatched at MINUTE frequency.
                Analytic analytic = new SegmentTrackAnalytic(
                        pluginEventMetrics.getSen(),
                        "App-Change",
                        pluginEventMetrics.getMetricsMap(pluginEvent.getClass().getSimpleName()),
                        DispatchingFrequency.MINUTE);
                analyticService.track(analytic);
            }
        });
    }
}

// Stand-in for outside code that isn't served: the analytics library's service. It keeps its enabled setting
// through the setting-persistence strategy and, while enabled, hands each tracked analytic to its
// dispatchers on its executor.
package com.zaldaria.analytic.service;

import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.zaldaria.analytic.concurrent.ExecutorServiceManager;
import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.model.Analytic;
import com.zaldaria.analytic.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;
import org.osgi.framework.BundleContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DefaultAnalyticService implements AnalyticService {
    private final List<AnalyticDispatcher> dispatchers = new ArrayList<>();
    private final ActiveObjectAnalyticSettingPersistenceStrategy settings;
    private final ExecutorServiceManager executorServiceManager;

    /** A null dispatcher in the set (one that could not be made) is left out. */
    public DefaultAnalyticService(EventPublisher eventPublisher, Set<AnalyticDispatcher> dispatchers,
                                  ActiveObjectAnalyticSettingPersistenceStrategy settings, BundleContext bundleContext,
                                  CacheManager cacheManager, String appName,
                                  ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
        for (AnalyticDispatcher dispatcher : dispatchers) if (dispatcher != null) this.dispatchers.add(dispatcher);
        this.settings = settings;
        this.executorServiceManager = new ExecutorServiceManager(threadLocalDelegateExecutorFactory);
    }

    public boolean isZaldariaAnalyticsEnabled() { return settings.isEnabled(); }

    public void enable() { settings.setEnabled(true); }

    public void disable() { settings.setEnabled(false); }

    /** While analytics are enabled, dispatches the analytic on the executor; else drops it. */
    public void track(Analytic analytic) {
        if (analytic == null || !isZaldariaAnalyticsEnabled()) return;
        executorServiceManager.getExecutorService().execute(() -> {
            for (AnalyticDispatcher dispatcher : dispatchers) dispatcher.dispatch(analytic);
        });
    }

    public List<AnalyticDispatcher> getDispatchers() { return dispatchers; }
}

/*
 * Registers the plugin's analytics event listeners once Spring has finished building this bean.
 * afterPropertiesSet is called by Spring after the constructor has stored the listener manager,
 * analytics service, metrics and executor factory, so all four are available when it runs. It
 * creates one listener for plugin events, hands it to the listener manager, and then asks the
 * manager to register everything it holds.
 */
package com.zaldaria.confluence.forums.service.analytic.event;

import com.zaldaria.analytic.event.listener.MissingListenerException;
import com.zaldaria.analytic.service.AnalyticService;
import com.zaldaria.confluence.forums.service.analytic.listener.AnalyticEventListenerManager;
import com.zaldaria.confluence.forums.service.analytic.pluginevent.AnalyticPluginEventListener;
import com.zaldaria.confluence.forums.service.analytic.pluginevent.PluginEventMetrics;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalyticListenerInitialiser implements InitializingBean {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticListenerInitialiser.class);

    private AnalyticService analyticService;

    private AnalyticEventListenerManager analyticEventListenerManager;

    private ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;

    private PluginEventMetrics pluginEventMetrics;

    @Autowired
    public AnalyticListenerInitialiser(AnalyticEventListenerManager analyticEventListenerManager,
                                       AnalyticService analyticService,
                                       PluginEventMetrics pluginEventMetrics,
                                       @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
        this.analyticEventListenerManager = analyticEventListenerManager;
        this.analyticService = analyticService;
        this.pluginEventMetrics = pluginEventMetrics;
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
    }

    @Override
    public void afterPropertiesSet() {
        // Register App Event listeners
        try {
            // The listener must be added before registerListeners is called, or it would not be
            // among those registered.
            analyticEventListenerManager.addEventListener(new AnalyticPluginEventListener(analyticService, pluginEventMetrics, threadLocalDelegateExecutorFactory));
            analyticEventListenerManager.registerListeners();
        } catch (MissingListenerException e) {
            LOG.warn("An unexpected error occurred whilst initialising listeners for analytics in Community Forums.");
            if(LOG.isDebugEnabled()) LOG.debug("Exception:", e);
        }

    }
}

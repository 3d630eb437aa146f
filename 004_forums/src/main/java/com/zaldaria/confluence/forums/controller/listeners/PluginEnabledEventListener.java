/*
 * Makes sure a global activity score configuration exists once the forums plugin is enabled.
 * Unlike the other listeners, it registers in afterPropertiesSet, after Spring has finished
 * setting it up, and unregisters in destroy.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.forums.service.ActivityScoreManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PluginEnabledEventListener implements InitializingBean, DisposableBean {

    private final ActivityScoreManager activityScoreManager;
    private final EventPublisher eventPublisher;

    public PluginEnabledEventListener(ActivityScoreManager activityScoreManager,
                                      @ComponentImport EventPublisher eventPublisher) {
        this.activityScoreManager = activityScoreManager;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent pluginEnabledEvent) {
        String startUpPluginKey = pluginEnabledEvent.getPlugin().getKey();
        // The event fires for every plugin that is enabled, so the key check limits the work to
        // this one plugin; putting the constant first also handles a null key without throwing.
        if ("com.zaldaria.confluence.forums".equals(startUpPluginKey)) {
            checkOrCreateGlobalConfig();
        }
    }

    private void checkOrCreateGlobalConfig() {
        // Checking before creating means enabling the plugin again leaves an existing
        // configuration as it is.
        if (!activityScoreManager.hasGlobalActivityScoreConfig())
            activityScoreManager.createGlobalActivityScoreConfig();
    }
}

/*
 * Spring component that sets up the shared analytics service for this plugin. It passes the parent
 * class a set of dispatchers holding one Segment dispatcher built from the licence-type write key,
 * plus settings persistence backed by Active Objects, the event publisher, cache manager, an app
 * name and the thread-local delegate factory. The app name and dispatchers are computed by static
 * helpers because they are needed in the super() call, before the instance exists.
 */
package com.zaldaria.confluence.forums.service.analytic;

import com.zaldaria.analytic.dispatcher.AnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.SegmentAnalyticDispatcher;
import com.zaldaria.analytic.dispatcher.key.LicenseTypeKeyProvider;
import com.zaldaria.analytic.dispatcher.key.WriteKeyResolutionException;
import com.zaldaria.analytic.service.DefaultAnalyticService;
import com.zaldaria.analytic.setting.persistence.ActiveObjectAnalyticSettingPersistenceStrategy;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ForumsAnalyticService extends DefaultAnalyticService {
    private static final Logger LOG = LoggerFactory.getLogger(ForumsAnalyticService.class);
    /**
     * Read once when the class loads, so a later change to the system property has no effect.
     */
    private static final String APP_NAME = System.getProperty("atlassian.plugin.key");

    @Autowired
    public ForumsAnalyticService(@ComponentImport EventPublisher eventPublisher,
                                 @ComponentImport ActiveObjects activeObjects,
                                 BundleContext bundleContext,
                                 @ComponentImport CacheManager cacheManager,
                                 @Qualifier("licenseTypeKeyProvider") LicenseTypeKeyProvider keyProvider,
                                 @ComponentImport ThreadLocalDelegateExecutorFactory threadLocalDelegate) {

        super(eventPublisher,
                getDispatchers(keyProvider),
                new ActiveObjectAnalyticSettingPersistenceStrategy(activeObjects),
                bundleContext,
                cacheManager,
                getAppName(bundleContext),
                threadLocalDelegate);
    }

    /**
     * Uses the system property when set, otherwise the plugin key declared by the bundle.
     */
    private static String getAppName(BundleContext bundleContext) {
        if (APP_NAME != null) {
            return APP_NAME;
        }
        // Fallback order: the system property, then the bundle's Atlassian-Plugin-Key header, then
        // the bundle's symbolic name when that header is absent.
        Object key = bundleContext.getBundle().getHeaders().get("Atlassian-Plugin-Key");
        return key != null ? key.toString() : bundleContext.getBundle().getSymbolicName();
    }

    private static Set<AnalyticDispatcher> getDispatchers(LicenseTypeKeyProvider keyProvider) {
        SegmentAnalyticDispatcher dispatcher = null;
        // If the write key cannot be resolved, only a warning is logged and construction still
        // goes on, so a key problem does not stop the component from starting.
        try {
            dispatcher = new SegmentAnalyticDispatcher(keyProvider.getKey());
        } catch (WriteKeyResolutionException e) {
            LOG.warn("Unable to properly start the analytics for Community Forums for Confluence - " +
                    "there was a problem retrieving the write key");
        }
        return new HashSet<>(Collections.singletonList(dispatcher));
    }

}

/*
 * Builds the attribute map sent with each plugin event analytic. It gathers the SEN, version data
 * from the plugin metadata provider, the base URL from global settings, the license server ID, a
 * user hash code and the current time under fixed string keys. Every call reads all sources
 * afresh, so the values reflect the moment the map is built, not the moment the event fired.
 */
package com.zaldaria.confluence.forums.service.analytic.pluginevent;

import com.zaldaria.analytic.metadata.PluginMetadataProvider;
import com.zaldaria.confluence.forums.service.analytic.event.UserAnalyticMetrics;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PluginEventMetricsImpl implements PluginEventMetrics {

    private static final String PLUGIN_KEY = "com.zaldaria.confluence.forums";
    private static final String ACTION = "Action";
    private static final String USER_KEY = "user-key";
    private static final String APP_NAME = "app-name";
    private static final String BASE_URL = "base-url";
    private static final String APP_VERSION = "app-version";
    private static final String CONFLUENCE_VERSION = "confluence-version";
    private static final String EVENT_DATE = "event-date";
    /**
     * The constant is named SERVER_ID but its key string is "userID"; the license server ID is
     * stored under this key.
     */
    private static final String SERVER_ID = "userID";
    private static final String GROUP_ID = "groupID";
    private static final String TRIGGERED_BY = "triggeredBy";

    private final PluginMetadataProvider pluginMetadataProvider;
    private final SettingsManager settingsManager;
    private final LicenseHandler licenseHandler;
    private final UserAnalyticMetrics userAnalyticMetrics;

    @Autowired
    public PluginEventMetricsImpl(@Qualifier("pluginMetadataProvider") PluginMetadataProvider pluginMetadataProvider,
                                  @ComponentImport SettingsManager settingsManager, @ComponentImport LicenseHandler licenseHandler, UserAnalyticMetrics userAnalyticMetrics) {
        this.pluginMetadataProvider = pluginMetadataProvider;
        this.settingsManager = settingsManager;
        this.licenseHandler = licenseHandler;
        this.userAnalyticMetrics = userAnalyticMetrics;
    }

    @Override
    public String getSen() {
        // The value is re-read from the metadata provider on every call, with no caching.
        return pluginMetadataProvider.get().getSupportEntitlementNumber();
    }

    @Override
    public Map<String, String> getMetricsMap(String

                                                     action) {
        // A new mutable HashMap is built on every call, so callers can change the result without
        // touching later maps.
        Map<String, String> analyticAttributes = new HashMap<>();
        analyticAttributes.put(ACTION, action);
        // The "user-key" entry holds the same SEN that getSen returns.
        analyticAttributes.put(USER_KEY, pluginMetadataProvider.get().getSupportEntitlementNumber());
        analyticAttributes.put(APP_NAME, PLUGIN_KEY);
        // This is the base URL from Confluence's global settings at call time.
        analyticAttributes.put(BASE_URL, settingsManager.getGlobalSettings().getBaseUrl());
        analyticAttributes.put(APP_VERSION, pluginMetadataProvider.get().getVersion());
        // The platform version comes from the plugin metadata provider, not from Confluence's
        // settings.
        analyticAttributes.put(CONFLUENCE_VERSION, pluginMetadataProvider.get().getPlatformVersion());
        // The timestamp is formatted by Date.toString in the JVM's default time zone, not as an
        // ISO string, and is taken when the map is built.
        analyticAttributes.put(EVENT_DATE, new Date().toString());
        // The "userID" and "groupID" entries both receive the same license server ID.
        analyticAttributes.put(SERVER_ID, licenseHandler.getServerId());
        analyticAttributes.put(GROUP_ID, licenseHandler.getServerId());
        // The hash is read on whatever thread builds the map. The plugin event listener calls this
        // inside its executor task.
        analyticAttributes.put(TRIGGERED_BY, userAnalyticMetrics.getUserHashCode());
        return analyticAttributes;
    }
}

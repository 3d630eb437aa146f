/*
 * Supplies the analytics write keys for production and development, read once from this plugin's
 * information parameters when the component is built and returned unchanged afterwards.
 */
package com.zaldaria.confluence.forums.service.analytic;

import com.zaldaria.analytic.dispatcher.key.AnalyticKey;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAnalyticKey implements AnalyticKey {

    private String productionKey;

    private String developmentKey;

    @Autowired
    public DefaultAnalyticKey(@ComponentImport PluginAccessor pluginAccessor) {
        // The plugin is looked up by its own key, so the parameters come from this plugin's
        // descriptor.
        Plugin plugin = pluginAccessor.getPlugin("com.zaldaria.confluence.forums");
        Map<String, String> properties = plugin.getPluginInformation().getParameters();
        // Map.get returns null for an absent parameter, so a missing key surfaces as a null from
        // the matching getter.
        this.productionKey = properties.get("segment-write-key-prod");
        this.developmentKey = properties.get("segment-write-key-dev");
    }

    @Override
    public String getProductionKey() {
        return this.productionKey;
    }

    @Override
    public String getDevelopmentKey() {
        return this.developmentKey;
    }
}

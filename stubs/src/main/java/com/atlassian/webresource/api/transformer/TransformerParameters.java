// Stand-in for the host: names the plug-in and web resource module a transformer runs for.
package com.atlassian.webresource.api.transformer;

public class TransformerParameters {
    private final String pluginKey;
    private final String moduleKey;

    public TransformerParameters(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getPluginKey() { return pluginKey; }

    public String getModuleKey() { return moduleKey; }
}

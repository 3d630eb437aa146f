// Stand-in for the host: the plugin-info part of a plug-in's descriptor.
package com.atlassian.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginInformation {
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String version;

    /** The param elements of plugin-info, by name. */
    public Map<String, String> getParameters() { return parameters; }

    public void addParameter(String name, String value) { parameters.put(name, value); }

    /** The version element of plugin-info. */
    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }
}

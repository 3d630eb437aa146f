// Stand-in for the host: the PluginSettingsFactory the host hands in; the global settings are held
// in memory for one run, and every call gives the same store.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.TreeMap;

public class MemoryPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> global = new TreeMap<>();
    private final PluginSettings globalSettings = new PluginSettings() {
        public Object get(String key) {
            synchronized (global) { return global.get(key); }
        }

        public Object put(String key, Object value) {
            synchronized (global) { return value == null ? global.remove(key) : global.put(key, value); }
        }
    };

    public PluginSettings createGlobalSettings() { return globalSettings; }

    /** The global settings, for the host's console. */
    public Map<String, Object> getGlobal() {
        synchronized (global) { return new TreeMap<>(global); }
    }
}

// Stand-in for the host: a store of plug-in settings by key.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    /** The value kept under the key, or null. */
    Object get(String key);

    /** Keeps the value under the key (null removes it) and gives back the value it replaced. */
    Object put(String key, Object value);
}

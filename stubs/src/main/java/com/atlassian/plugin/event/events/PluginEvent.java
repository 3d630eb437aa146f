// Stand-in for the host: an event about one plug-in.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEvent {
    private final Plugin plugin;

    public PluginEvent(Plugin plugin) { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }
}

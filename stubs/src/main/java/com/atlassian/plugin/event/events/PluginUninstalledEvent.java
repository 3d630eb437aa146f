// Stand-in for the host: a plug-in was uninstalled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUninstalledEvent extends PluginEvent {
    public PluginUninstalledEvent(Plugin plugin) { super(plugin); }
}

// Stand-in for the host: a plug-in was upgraded.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginUpgradedEvent extends PluginEvent {
    public PluginUpgradedEvent(Plugin plugin) { super(plugin); }
}

// Stand-in for the host: a plug-in was refreshed.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginRefreshedEvent extends PluginEvent {
    public PluginRefreshedEvent(Plugin plugin) { super(plugin); }
}

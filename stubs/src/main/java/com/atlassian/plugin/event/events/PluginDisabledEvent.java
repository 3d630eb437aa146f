// Stand-in for the host: a plug-in was disabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginDisabledEvent extends PluginEvent {
    public PluginDisabledEvent(Plugin plugin) { super(plugin); }
}

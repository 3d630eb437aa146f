// Stand-in for the host: a module of a plug-in was enabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleEnabledEvent extends PluginEvent {
    private final ModuleDescriptor<?> module;

    public PluginModuleEnabledEvent(ModuleDescriptor<?> module) {
        super(module.getPlugin());
        this.module = module;
    }

    public ModuleDescriptor<?> getModule() { return module; }
}

// Stand-in for the host: a module of a plug-in was disabled.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.ModuleDescriptor;

public class PluginModuleDisabledEvent extends PluginEvent {
    private final ModuleDescriptor<?> module;

    public PluginModuleDisabledEvent(ModuleDescriptor<?> module) {
        super(module.getPlugin());
        this.module = module;
    }

    public ModuleDescriptor<?> getModule() { return module; }
}

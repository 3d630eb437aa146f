// Stand-in for the host: one installed plug-in, its information and its module descriptors.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.List;

public class Plugin {
    private final String key;
    private final PluginInformation pluginInformation = new PluginInformation();
    private final List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<>();

    public Plugin(String key) { this.key = key; }

    public String getKey() { return key; }

    public PluginInformation getPluginInformation() { return pluginInformation; }

    public void addModuleDescriptor(ModuleDescriptor<?> descriptor) { moduleDescriptors.add(descriptor); }

    /** The plug-in's module descriptors that are instances of the given class. */
    public <M> List<M> getModuleDescriptorsByModuleClass(Class<M> descriptorClass) {
        List<M> found = new ArrayList<>();
        for (ModuleDescriptor<?> descriptor : moduleDescriptors) {
            if (descriptorClass.isInstance(descriptor)) found.add(descriptorClass.cast(descriptor));
        }
        return found;
    }
}

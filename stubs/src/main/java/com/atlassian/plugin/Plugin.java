// Stand-in for the host: one installed plug-in, its information and its module descriptors.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Plugin {
    private final String key;
    private final PluginInformation pluginInformation = new PluginInformation();
    private final List<ModuleDescriptor<?>> moduleDescriptors = new ArrayList<>();
    private final Date dateLoaded = new Date();
    private String name;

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

    /** The name attribute of the descriptor's root element; the key when it has none. */
    public String getName() { return name != null ? name : key; }

    public void setName(String name) { this.name = name; }

    /** When the host loaded the plug-in. */
    public Date getDateLoaded() { return dateLoaded; }

    public Collection<ModuleDescriptor<?>> getModuleDescriptors() { return Collections.unmodifiableList(moduleDescriptors); }

    /** Loads a class of the plug-in; the stand-in host runs every plug-in in its own class loader. */
    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String className, Class<?> callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(className, true, Plugin.class.getClassLoader());
    }

    /** Whether it came with the host; the plug-ins the stand-in host loads are installed ones. */
    public boolean isBundledPlugin() { return false; }

    /** Whether it is part of the host itself; never for a loaded plug-in. */
    public boolean isSystemPlugin() { return false; }
}

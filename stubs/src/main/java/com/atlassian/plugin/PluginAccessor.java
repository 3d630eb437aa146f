// Stand-in for the host: the installed, enabled plug-ins and their module descriptors.
package com.atlassian.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    /** Installs and enables a plug-in. */
    public void addPlugin(Plugin plugin) { plugins.put(plugin.getKey(), plugin); }

    public Plugin getPlugin(String key) { return plugins.get(key); }

    /** The module descriptors of that class in all enabled plug-ins. */
    public <D extends ModuleDescriptor<?>> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClass) {
        List<D> found = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            found.addAll(plugin.getModuleDescriptorsByModuleClass(descriptorClass));
        }
        return found;
    }

    public Collection<Plugin> getPlugins() { return new ArrayList<>(plugins.values()); }

    /** Whether that plug-in is installed; every installed plug-in is enabled here. */
    public boolean isPluginEnabled(String key) { return key != null && plugins.containsKey(key); }
}

// Stand-in for the host: a descriptor factory for one element name and one descriptor class.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.hostcontainer.HostContainer;

public class SingleModuleDescriptorFactory<T extends ModuleDescriptor<?>> implements ListableModuleDescriptorFactory {
    private final HostContainer hostContainer;
    private final String type;
    private final Class<T> descriptorClass;

    public SingleModuleDescriptorFactory(HostContainer hostContainer, String type, Class<T> descriptorClass) {
        this.hostContainer = hostContainer;
        this.type = type;
        this.descriptorClass = descriptorClass;
    }

    public boolean hasModuleDescriptor(String type) { return this.type.equals(type); }

    public ModuleDescriptor<?> getModuleDescriptor(String type) {
        return hasModuleDescriptor(type) ? hostContainer.create(descriptorClass) : null;
    }
}

// Stand-in for the host: a factory a plug-in offers for module descriptors of its own element names.
package com.atlassian.plugin.osgi.external;

import com.atlassian.plugin.ModuleDescriptor;

public interface ListableModuleDescriptorFactory {
    /** Whether this factory makes descriptors for elements with that tag name. */
    boolean hasModuleDescriptor(String type);

    /** A new, not yet initialised descriptor for an element with that tag name, or null. */
    ModuleDescriptor<?> getModuleDescriptor(String type);
}

// Stand-in for the host: creates the object a module descriptor names.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

public interface ModuleFactory {
    /** Creates a new instance of the named class for the descriptor, with its dependencies. */
    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException;
}

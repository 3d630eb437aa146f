// Stand-in for the host: describes one module of a plug-in, read from its element in the descriptor.
package com.atlassian.plugin;

import com.atlassian.plugin.module.Element;

public interface ModuleDescriptor<T> {
    /** Reads the module's element; called once, after the descriptor is created. */
    void init(Plugin plugin, Element element) throws PluginParseException;

    Plugin getPlugin();

    T getModule();

    /** The module's key attribute; descriptors that read it from their element override this. */
    default String getKey() { return null; }

    /** The module's name attribute; its key when it has none. */
    default String getName() { return getKey(); }

    /** PLUGINKEY:MODULEKEY. */
    default String getCompleteKey() { return getPlugin().getKey() + ":" + getKey(); }
}

// Stand-in for the host: the base of module descriptors; reads a module's class from its element.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;

public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    /** The value of the element's class attribute, or null. */
    protected String moduleClassName;
    private Plugin plugin;

    public AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.moduleClassName = element.attributeValue("class");
    }

    public Plugin getPlugin() { return plugin; }

    public abstract T getModule();
}

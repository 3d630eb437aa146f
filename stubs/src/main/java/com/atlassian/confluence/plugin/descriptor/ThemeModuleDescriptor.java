// Stand-in for the host: a theme module of a plug-in, read from its <theme> element.
package com.atlassian.confluence.plugin.descriptor;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.Element;

public class ThemeModuleDescriptor implements ModuleDescriptor<Void> {
    private Plugin plugin;
    private String key;
    private String name;

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        this.name = element.attributeValue("name");
        if (key == null) throw new PluginParseException("a theme needs a key");
    }

    public Plugin getPlugin() { return plugin; }

    /** A theme module gives no object: the host draws its layouts. */
    public Void getModule() { return null; }

    public String getKey() { return key; }

    public String getName() { return name != null ? name : key; }
}

// Stand-in for the host: a web-section module of a plug-in, read from its element: a group of web
// items at a location, shown when its conditions hold. Its items name LOCATION/KEY as their section.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebLabel;
import org.w3c.dom.Element;

import java.util.Map;

public class WebSectionModuleDescriptor implements ModuleDescriptor<Void> {
    private final Element module;
    private Plugin plugin;

    public WebSectionModuleDescriptor(Plugin plugin, Element module) {
        this.plugin = plugin;
        this.module = module;
    }

    public void init(Plugin plugin, com.atlassian.plugin.module.Element element) throws PluginParseException { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }

    public Void getModule() { return null; }

    public String getKey() { return module.getAttribute("key"); }

    public String getName() { return module.hasAttribute("name") ? module.getAttribute("name") : getKey(); }

    public String getLocation() { return module.getAttribute("location"); }

    public int getWeight() { return WebInterfaceManager.weight(module); }

    public WebLabel getWebLabel() { return new WebLabel(WebInterfaceManager.child(module, "label")); }

    /** Whether the section's conditions hold in the context. */
    public boolean shouldDisplay(Map<String, Object> context) { return WebInterfaceManager.holds(module, context); }
}

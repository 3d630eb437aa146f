// Stand-in for the host: what web items and web sections share: a plug-in's module element, its
// key, name, weight and label, and its conditions.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.model.WebLabel;
import host.WebItems;
import org.w3c.dom.Element;

import java.util.Map;

public abstract class AbstractWebFragmentModuleDescriptor implements ModuleDescriptor<Void> {
    protected final Element module;
    private Plugin plugin;

    protected AbstractWebFragmentModuleDescriptor(Plugin plugin, Element module) {
        this.plugin = plugin;
        this.module = module;
    }

    public void init(Plugin plugin, com.atlassian.plugin.module.Element element) throws PluginParseException { this.plugin = plugin; }

    public Plugin getPlugin() { return plugin; }

    public Void getModule() { return null; }

    public String getKey() { return module.getAttribute("key"); }

    public String getName() { return module.hasAttribute("name") ? module.getAttribute("name") : getKey(); }

    /** Shown by weight, lightest first; 1000 when the element gives none. */
    public int getWeight() { return WebInterfaceManager.weight(module); }

    public WebLabel getWebLabel() { return new WebLabel(WebItems.child(module, "label")); }

    /** Whether the conditions hold in the context. */
    public boolean shouldDisplay(Map<String, Object> context) { return WebItems.holds(module, context); }
}

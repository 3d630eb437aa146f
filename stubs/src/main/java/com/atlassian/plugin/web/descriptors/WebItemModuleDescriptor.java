// Stand-in for the host: a web-item module of a plug-in, read from its element: a link shown in a
// section (a location, or LOCATION/SECTIONKEY) when its conditions hold.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.web.model.WebIcon;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.plugin.web.model.WebLink;
import host.WebItems;
import org.w3c.dom.Element;

public class WebItemModuleDescriptor extends AbstractWebFragmentModuleDescriptor {
    public WebItemModuleDescriptor(Plugin plugin, Element module) { super(plugin, module); }

    public String getSection() { return module.getAttribute("section"); }

    public String getDescription() {
        Element description = WebItems.child(module, "description");
        return description == null ? module.getAttribute("description") : description.getTextContent().trim();
    }

    /** The link element; null when the item has none. */
    public WebLink getLink() {
        Element link = WebItems.child(module, "link");
        return link == null ? null : new WebLink(link, this);
    }

    public WebLabel getTooltip() { return new WebLabel(WebItems.child(module, "tooltip")); }

    /** The icon element; null when the item has none. */
    public WebIcon getIcon() {
        Element icon = WebItems.child(module, "icon");
        if (icon == null) return null;
        Element link = WebItems.child(icon, "link");
        WebItemModuleDescriptor item = this;
        return new WebIcon() {
            public WebLink getUrl() { return link == null ? null : new WebLink(link, item); }

            public int getWidth() { return icon.hasAttribute("width") ? Integer.parseInt(icon.getAttribute("width")) : 0; }

            public int getHeight() { return icon.hasAttribute("height") ? Integer.parseInt(icon.getAttribute("height")) : 0; }
        };
    }

    /** The text of the styleClass element; null when there is none. */
    public String getStyleClass() {
        Element styleClass = WebItems.child(module, "styleClass");
        return styleClass == null ? null : styleClass.getTextContent().trim();
    }
}

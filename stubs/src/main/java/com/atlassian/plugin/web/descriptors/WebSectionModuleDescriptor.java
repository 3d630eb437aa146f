// Stand-in for the host: a web-section module of a plug-in, read from its element: a group of web
// items at a location, shown when its conditions hold. Its items name LOCATION/KEY as their section.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import org.w3c.dom.Element;

public class WebSectionModuleDescriptor extends AbstractWebFragmentModuleDescriptor {
    public WebSectionModuleDescriptor(Plugin plugin, Element module) { super(plugin, module); }

    public String getLocation() { return module.getAttribute("location"); }
}

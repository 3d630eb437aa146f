// Stand-in for the host: the link of a web item (or of its icon): Velocity text rendered with the
// context the item is drawn in.
package com.atlassian.plugin.web.model;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import org.w3c.dom.Element;

import java.util.Map;

public class WebLink {
    private final Element link;
    private final WebItemModuleDescriptor descriptor;

    public WebLink(Element link, WebItemModuleDescriptor descriptor) {
        this.link = link;
        this.descriptor = descriptor;
    }

    /** The URL path (under the context path) with the context's values put in. */
    public String getRenderedUrl(Map<String, Object> context) {
        return VelocityUtils.getRenderedContent(link.getTextContent().trim(), context);
    }

    /** The linkId attribute; null when there is none. */
    public String getId() { return link.hasAttribute("linkId") ? link.getAttribute("linkId") : null; }

    public WebItemModuleDescriptor getDescriptor() { return descriptor; }
}

// Stand-in for the host: the label or tooltip of a web item or section: the host's text of its key
// (or the element's own text), rendered with Velocity and the context it is drawn in.
package com.atlassian.plugin.web.model;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import host.Host;
import org.w3c.dom.Element;

import javax.servlet.http.HttpServletRequest;
import java.util.Map;

public class WebLabel {
    private final Element label;

    /** Over the label element; null for an item without one, whose label is empty. */
    public WebLabel(Element label) { this.label = label; }

    public String getKey() { return label == null || !label.hasAttribute("key") ? null : label.getAttribute("key"); }

    public String getDisplayableLabel(HttpServletRequest request, Map<String, Object> context) {
        if (label == null) return "";
        String text = getKey() != null ? Host.get().i18n.getText(getKey()) : label.getTextContent().trim();
        return VelocityUtils.getRenderedContent(text, context);
    }
}

// Stand-in for the host: one element of a plug-in descriptor, over the DOM element the host parsed.
package com.atlassian.plugin.module;

import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

public class Element {
    private final org.w3c.dom.Element element;

    public Element(org.w3c.dom.Element element) { this.element = element; }

    /** The element's tag name. */
    public String getName() { return element.getTagName(); }

    /** The attribute's value, or null when the element has no such attribute. */
    public String attributeValue(String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /** The first child element with that tag name, or null. */
    public Element element(String name) {
        List<Element> children = elements(name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The child elements with that tag name, in document order. */
    public List<Element> elements(String name) {
        List<Element> children = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element && ((org.w3c.dom.Element) n).getTagName().equals(name)) {
                children.add(new Element((org.w3c.dom.Element) n));
            }
        }
        return children;
    }
}

// Stand-in for the host: the web sections and web items of the loaded plug-in's descriptor, by
// location, lightest weight first. Items are the web-item elements the host read (host.WebItems);
// sections are the web-section elements the host hands to addSection. An item or section shows
// when its conditions (condition elements, and conditions elements joined by AND or OR, each
// maybe inverted) hold for the context it is drawn in.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import host.Host;
import host.WebItems;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebInterfaceManager {
    // Created on first use, by element, so that a host started again makes them afresh.
    private static final Map<Element, Condition> CONDITIONS = new HashMap<>();

    private final Map<Element, WebItemModuleDescriptor> items = new HashMap<>();
    private final Map<String, WebSectionModuleDescriptor> sections = new LinkedHashMap<>();

    /** Registers a web-section element of the loaded plug-in's descriptor. */
    public void addSection(Element module) {
        sections.put(module.getAttribute("key"), new WebSectionModuleDescriptor(Host.get().plugin, module));
    }

    /** The sections at the location, shown or not. */
    public List<WebSectionModuleDescriptor> getSections(String location) {
        List<WebSectionModuleDescriptor> found = new ArrayList<>();
        for (WebSectionModuleDescriptor section : sections.values()) {
            if (section.getLocation().equals(location)) found.add(section);
        }
        found.sort(Comparator.comparingInt(WebSectionModuleDescriptor::getWeight));
        return found;
    }

    public boolean hasSectionsForLocation(String location) { return !getSections(location).isEmpty(); }

    public List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map<String, Object> context) {
        List<WebSectionModuleDescriptor> shown = new ArrayList<>();
        for (WebSectionModuleDescriptor section : getSections(location)) {
            if (section.shouldDisplay(context)) shown.add(section);
        }
        return shown;
    }

    /** The items of the section (a location, or LOCATION/SECTIONKEY) whose conditions hold. */
    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context) {
        List<WebItemModuleDescriptor> shown = new ArrayList<>();
        for (Element module : WebItems.ITEMS.values()) {
            if (!module.getTagName().equals("web-item") || !module.getAttribute("section").equals(section)) continue;
            WebItemModuleDescriptor item = items.computeIfAbsent(module, m -> new WebItemModuleDescriptor(Host.get().plugin, m));
            if (item.shouldDisplay(context)) shown.add(item);
        }
        shown.sort(Comparator.comparingInt(WebItemModuleDescriptor::getWeight));
        return shown;
    }

    /** The first child element with that tag name, or null. */
    public static Element child(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String... tags) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && List.of(tags).contains(((Element) n).getTagName())) found.add((Element) n);
        }
        return found;
    }

    /** The weight attribute; 1000 when there is none. */
    public static int weight(Element module) {
        return module.hasAttribute("weight") ? Integer.parseInt(module.getAttribute("weight").trim()) : 1000;
    }

    /**
     * Whether the conditions of a module (all of them), a conditions element (joined by its type,
     * AND unless OR) or a condition element hold in the context; invert="true" turns an answer over.
     */
    public static boolean holds(Element element, Map<String, Object> context) {
        boolean shows;
        if (element.getTagName().equals("condition")) {
            shows = condition(element).shouldDisplay(context);
        } else {
            boolean or = "OR".equalsIgnoreCase(element.getAttribute("type"));
            shows = !or;
            for (Element part : children(element, "condition", "conditions")) {
                boolean partShows = holds(part, context);
                shows = or ? shows || partShows : shows && partShows;
            }
        }
        return Boolean.parseBoolean(element.getAttribute("invert")) != shows;
    }

    private static synchronized Condition condition(Element element) {
        Condition condition = CONDITIONS.get(element);
        if (condition == null) {
            Host host = Host.get();
            try {
                condition = (Condition) host.container.create(host.loadClass(element));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("condition " + element.getAttribute("class") + " can't be created: " + e.getMessage(), e);
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Element param : children(element, "param")) {
                params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
            }
            condition.init(params);
            CONDITIONS.put(element, condition);
        }
        return condition;
    }
}

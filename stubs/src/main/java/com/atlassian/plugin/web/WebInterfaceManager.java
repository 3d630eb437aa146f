// Stand-in for the host: the web sections and web items of the loaded plug-in's descriptor, by
// location, lightest weight first. Items are the web-item elements the host read (host.WebItems);
// sections are the web-section elements the host hands to addSection. An item or section shows
// when its conditions hold for the context it is drawn in, as host.WebItems asks them.
package com.atlassian.plugin.web;

import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import host.Host;
import host.WebItems;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebInterfaceManager {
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

    /** The weight attribute; 1000 when there is none. */
    public static int weight(Element module) {
        return module.hasAttribute("weight") ? Integer.parseInt(module.getAttribute("weight").trim()) : 1000;
    }
}

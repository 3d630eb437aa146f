/*
 * Renders web interface items and sections as nested HTML lists. execute builds one context map
 * from the inherited web interface context plus display options taken from the macro parameters.
 * It then lists either a single location, named by the first unnamed parameter or by location=, or
 * every entry of a fixed list of system locations. listLocation writes a location's direct items,
 * then each of its sections with their items, and renderItem turns one item descriptor into an li.
 * The display options travel between these methods inside the same map that is passed to the web
 * interface manager.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebuiListMacro extends WebuiMacro {

    /**
     * Used only when no location parameter is given; array order is output order.
     */
    private String[] locations = new String[] {
            "system.admin",
            "system.space",
            "system.space.admin",
            "system.space.advanced",
            "system.content.add",
            "system.content.action",
            "system.comment.action",
            "system.space.pages",
            "system.space.labels",
            "system.space.actions",
            "system.labels",
            "system.user",
            "system.profile"
    };

    public boolean isInline() {
         return false;
    }
    public boolean hasBody() {
         return false;
    }
  
    public RenderMode getBodyRenderMode() {
         return RenderMode.NO_RENDER;
    }

    /**
     * A slash becomes a space and dots become hyphens, so "system.space.admin/general" becomes
     * "system-space-admin general": two class names, one for the location and one for the section
     * key.
     */
    private String cssSafeClassname(String text) {
        return text.replaceAll("/", " ").replaceAll("\\.", "-");
    }

    private Map makeContextMap(RenderContext renderContext, Map parameters) throws MacroException {
        // The inherited map is copied so the option entries added below stay out of the map that
        // makeContextMap returns.
        Map context = new java.util.HashMap(makeContextMap(renderContext));
            
        // Bundled items, icons and names are shown unless the parameter is exactly "false" (case
        // ignored). Descriptions and separators are shown only when the parameter is "true".
        context.put("showBundled", !"false".equalsIgnoreCase((String) parameters.get("bundled")));
        context.put("showIcons", !"false".equalsIgnoreCase((String) parameters.get("icons")));
        context.put("showName", !"false".equalsIgnoreCase((String) parameters.get("name")));
        context.put("showDescription", "true".equalsIgnoreCase((String) parameters.get("description")));

        context.put("separators", "true".equalsIgnoreCase((String) parameters.get("separators")));
        
        String divider = (String) parameters.get("divider");
        // The divider is HTML-encoded once here, and renderItem appends it without further
        // encoding.
        if (divider == null) divider = " - ";
        context.put("divider", GeneralUtil.htmlEncode(divider));

        String className = (String) parameters.get("class");
        // The leading space lets listLocation append the value straight after its own class names;
        // itemclass is handled the same way for items.
        if (className != null) context.put("class", " " + GeneralUtil.htmlEncode(className));

        String itemClassName = (String) parameters.get("itemclass");
        if (itemClassName != null) context.put("itemclass", " " + GeneralUtil.htmlEncode(itemClassName));

        return context;
    }

    private String renderItem (RenderContext renderContext, WebItemModuleDescriptor webItem, Map contextMap,
                               boolean showIcons, boolean showName, boolean showDescription, String divider, String currentAction) {
        StringBuffer output = new StringBuffer();

        // Both the icon src and the link href are written as this path followed by the rendered
        // URL.
        String contextPath = bootstrapManager.getWebAppContextPath();

        output.append("<li class=\"item item-");
        output.append(cssSafeClassname(webItem.getSection()));
        output.append(" ");
        output.append(cssSafeClassname(webItem.getKey()));
        if (contextMap.containsKey("itemclass")) output.append(contextMap.get("itemclass"));

        String link = webItem.getLink().getRenderedUrl(contextMap);
        // The item is marked current when the link contains the current action name, for example
        // "viewpage.action". If either value is null, the check is skipped.
        if ((currentAction != null) && (link!=null) &&(link.indexOf(currentAction) > -1)) output.append(" current");
        output.append("\">");

        // No img tag is written when icons are off, when the item has no icon, or when resolving
        // the icon URL throws NullPointerException and leaves img null.
        if (showIcons && (webItem.getIcon() != null)) {
            String img = null;
            try {
                img = webItem.getIcon().getUrl().getRenderedUrl(contextMap);
            }
            catch (NullPointerException e) {
                // Some modules have icons but no URLs
            }
            
            if (img != null) {
                output.append("<img src=\"");
                output.append(contextPath);
                output.append(img);
                output.append("\">");
            }
        }

        output.append("<a href=\"");
        output.append(contextPath);
        output.append(link);
        output.append("\"");
        if (webItem.getStyleClass() != null) {
            output.append(" class=\"");
            output.append(webItem.getStyleClass());
            output.append("\"");
        }
        if (webItem.getLink().getId() != null) {
            output.append(" id=\"");
            output.append(webItem.getLink().getId());
            output.append("\"");
        } 
        output.append(">");

        if (showName) {
            // The label is resolved against the current request and the context map.
            output.append(webItem.getWebLabel().getDisplayableLabel((HttpServletRequest) BuilderUtils.getRequest(renderContext), contextMap));
        }

        // The divider goes between name and description only when both are shown.
        if (showName && showDescription) {
            output.append(divider);
        }
        
        if (showDescription) {
            output.append(webItem.getLink().getDescriptor().getDescription());
        }

        output.append("</a></li>");
        return output.toString();
    }

    private String listLocation (RenderContext renderContext, String location, Map contextMap) {
        List sections;
        List items;
        WebSectionModuleDescriptor sectionDescriptor;
        WebItemModuleDescriptor webItem;

        StringBuffer output = new StringBuffer();

        output.append("<ul class=\"location location-");
        output.append(GeneralUtil.htmlEncode(cssSafeClassname(location)));
        if (contextMap.containsKey("class")) output.append(contextMap.get("class"));
        output.append("\">");

        // Flags are read back with Boolean.TRUE.equals, so a missing key counts as false.
        boolean separators = Boolean.TRUE.equals(contextMap.get("separators"));
        boolean showIcons = Boolean.TRUE.equals(contextMap.get("showIcons"));
        boolean showName = Boolean.TRUE.equals(contextMap.get("showName"));
        boolean showDescription = Boolean.TRUE.equals(contextMap.get("showDescription"));
        boolean showBundled = Boolean.TRUE.equals(contextMap.get("showBundled"));
        String divider = (String) contextMap.get("divider");

        String currentAction;

        // The action name stored in the builder data gets ".action" appended, so it can be matched
        // against item links in renderItem.
        currentAction =currentAction = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.actionName");
        if (currentAction != null) currentAction = currentAction + ".action";

        // Items placed directly at the location come first, ahead of any section.
        items = webInterfaceManager.getDisplayableItems(location, contextMap);

        if ((items != null) && (items.size() != 0)) {
            Iterator itemsIterator = items.iterator();
            while (itemsIterator.hasNext()) {
                webItem = (WebItemModuleDescriptor) itemsIterator.next();
                // With bundled=false, items from bundled or system plugins are skipped.
                if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) continue;
                output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription, divider, currentAction));
            }
        }

        sections = webInterfaceManager.getDisplayableSections(location, contextMap);
        if ((sections != null) && (sections.size() != 0)) {
            Iterator iterator = sections.iterator();
            while(iterator.hasNext()) {
                sectionDescriptor = (WebSectionModuleDescriptor) iterator.next();
                // Items of a section live at the location, a slash, then the section key.
                String sectionLocation = location + "/" + sectionDescriptor.getKey();
                // Without separators, each section becomes an li holding its name and a nested ul
                // of its items. With separators, section items join the outer list, and a
                // separator li follows each section that has displayable items.
                if (!separators) {
                    output.append("<li class=\"section section-");
                    output.append(cssSafeClassname(sectionLocation));
                    output.append("\">");
                    output.append(sectionDescriptor.getName());
                }
                
                items = webInterfaceManager.getDisplayableItems(sectionLocation, contextMap);
                if ((items != null) && (items.size() != 0)) {
                    if (!separators) output.append("<ul class=\"items\">");
                    Iterator itemsIterator = items.iterator();
                    while (itemsIterator.hasNext()) {
                        webItem = (WebItemModuleDescriptor) itemsIterator.next();
                        if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) continue;
                        output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription, divider, currentAction));
                    }
                    if (!separators) {
                        output.append("</ul>");
                    }
                    else {
                        // The separator is added after the section's items even when the bundled
                        // filter skipped all of them.
                        output.append("<li class=\"menu-separator \"> </li>");
                    }
                }

                if (!separators)
                    output.append("</li>");
            }
        }

        output.append("</ul>");
        return output.toString();
    }

    /**
     * Output is either one location list or, with no location given, a webuilist wrapper with one
     * li per system location. That li holds the location name followed by its list.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        StringBuffer output = new StringBuffer();
        Map contextMap = makeContextMap(renderContext, parameters);

        // Name is shown by default, so this is reached only with name=false and description not
        // set to "true".
        if (Boolean.FALSE.equals(contextMap.get("showName")) && Boolean.FALSE.equals(contextMap.get("showDescription")))
            throw new MacroException("You mist display either the name or description (or both)");

        // The key "0" holds the first unnamed macro parameter; the named location parameter is
        // used only when it is absent.
        String location = (String) parameters.get("0");
        if (location == null)
            location = (String) parameters.get("location");

        if (location != null) {
            output.append(listLocation(renderContext, location, contextMap));
        }
        else {
            output.append("<ul class=\"webuilist\">");
            for (int i=0; i < locations.length; i++) {
                location = locations[i];
                output.append("<li class=\"location ");
                output.append(cssSafeClassname(location));
                output.append("\">");
                output.append(location);
                output.append(listLocation(renderContext, location, contextMap));
                output.append("</li>");
            }
            output.append("</ul>");
        }

        return output.toString();
    }
}

/*
 * Renders Confluence web-interface sections and items as nested HTML lists. execute checks the
 * EULA, then turns the macro parameters into a context map via makeContextMap. That map is passed
 * to the WebInterfaceManager queries and also carries the display flags. listLocation renders one
 * location, first its sections with their items, then the items placed directly under it, handing
 * each item to renderItem. When no location is given, execute repeats this for every entry of a
 * fixed location list.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.eula.EulaManager;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class WebuiListMacro extends BuilderMacro {

    private WebInterfaceManager webInterfaceManager;
    private I18NBeanFactory i18NBeanFactory;
    private LocaleManager localeManager;
    /**
     * Filled on the first getLocale call and reused for later calls on this instance.
     */
    private Locale userLocale;
    private I18NBean i18NBean;

    @Override
    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    @Override
    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    /**
     * Needs i18NBeanFactory and localeManager to be set, because it calls getLocale on first use.
     * Once built, the bean is kept, so it carries the locale of the first caller on this instance.
     */
    private I18NBean getI18n() {
        if (i18NBean == null) {
            i18NBean = i18NBeanFactory.getI18NBean(getLocale());
        }
        return i18NBean;
    }

    private Locale getLocale() {
        if (userLocale == null) {
            userLocale = localeManager.getLocale(getRemoteUser());
        }
        return userLocale;
    }

    /**
     * Default locations, rendered in this order when the macro is given no location.
     */
    private String[] locations = {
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

    public void setWebInterfaceManager(WebInterfaceManager webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

    @Override
    public boolean isInline() {
        return false;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Turns a location path into CSS class tokens: "system.space/advanced" becomes "system-space
     * advanced", which the browser reads as two classes.
     */
    private String cssSafeClassname(String s) {
        return GeneralUtil.htmlEncode(s.replaceAll("/", " ").replaceAll("\\.", "-"));
    }

    /**
     * The bundled, icons and name flags are true unless the parameter is "false". The description,
     * separators and current flags are false unless it is "true". All are stored as Booleans,
     * which listLocation later reads back.
     */
    private Map makeContextMap(RenderContext renderContext, Map parameters)
            throws MacroException {
        Map context = new HashMap();
        context.put("user", getRemoteUser());

        // make the helper available
        GlobalHelper helper = getGlobalHelper(renderContext);
        // Without a helper, the map has no page or space entries for the item conditions and URLs
        // to use.
        if (helper != null) {
            context.put("helper", helper);
            context.put("page", helper.getPage());
            context.put("space", helper.getSpace());
        }

        context.put("showBundled", !"false".equalsIgnoreCase((String) parameters.get("bundled")));
        context.put("showIcons", !"false".equalsIgnoreCase((String) parameters.get("icons")));
        context.put("showName", !"false".equalsIgnoreCase((String) parameters.get("name")));
        context.put("showDescription", "true".equalsIgnoreCase((String) parameters.get("description")));
        context.put("separators", "true".equalsIgnoreCase((String) parameters.get("separators")));
        context.put("current", "true".equalsIgnoreCase((String) parameters.get("current")));

        String separator = (String) parameters.get("separator");
        // The separator is only written between the name and the description of an item, so it
        // matters only when both are shown.
        if (separator == null) {
            separator = " - ";
        }
        context.put("separator", separator);

        String className = (String) parameters.get("class");
        if (className != null) {
            context.put("class", className);
        }

        String itemClassName = (String) parameters.get("itemclass");
        if (itemClassName != null) {
            context.put("itemclass", itemClassName);
        }

        return context;
    }

    /**
     * Builds one li. Its classes are "item", "item-" plus the section, the item key, the optional
     * itemclass and possibly "current". It holds an optional icon, then a link whose text is the
     * label, the description, or both.
     */
    private String renderItem(RenderContext renderContext, WebItemModuleDescriptor webItem, Map contextMap,
                              boolean showIcons, boolean showName, boolean showDescription, String separator, String currentAction) {
        StringBuffer output = new StringBuffer();
        String contextPath = bootstrapManager.getWebAppContextPath();
        output.append("<li class=\"item item-");
        output.append(cssSafeClassname(webItem.getSection()));
        output.append(" ");
        output.append(cssSafeClassname(webItem.getKey()));
        if (contextMap.containsKey("itemclass")) {
            output.append(" ");
            output.append(GeneralUtil.htmlEncode((String) contextMap.get("itemclass")));
        }
        // The link is rendered against the same context map the items were queried with, so page
        // and space values can fill URL placeholders.
        String link = webItem.getLink().getRenderedUrl(contextMap);

        // render the "current" class?
        if (currentAction != null && link != null && link.indexOf(currentAction) > -1) {
            output.append(" current");
        }
        output.append("\">");
        if (showIcons && webItem.getIcon() != null) {
            String img = null;
            // A NullPointerException anywhere in the icon URL chain leaves img null, so the item
            // is rendered without an image.
            try {
                img = webItem.getIcon().getUrl().getRenderedUrl(contextMap);
            } catch (NullPointerException e) {
                // no icon...
            }
            if (img != null) {
                output.append("<img src=\"");
                output.append(contextPath);
                output.append(img);
                output.append("\">");
            }
        }
        // Both the link and the icon URL are prefixed with the context path, so the rendered URLs
        // are relative to the web application root.
        output.append("<a href=\"");
        output.append(contextPath);
        output.append(link);
        output.append("\">");
        if (showName) {
            output.append(webItem.getWebLabel().getDisplayableLabel(
                    (HttpServletRequest) BuilderUtils.getRequest(renderContext), contextMap));
        }
        // Only when both name and description are shown does the HTML-encoded separator sit
        // between them.
        if (showName && showDescription) {
            output.append(GeneralUtil.htmlEncode(separator));
        }
        if (showDescription) {
            output.append(webItem.getLink().getDescriptor().getDescription());
        }
        output.append("</a></li>");
        return output.toString();
    }

    /**
     * Wraps everything in one ul whose classes come from the location plus the optional class
     * parameter.
     */
    private String listLocation(RenderContext renderContext, String location, Map contextMap) {
        StringBuffer output = new StringBuffer();

        output.append("<ul class=\"location location-");
        output.append(cssSafeClassname(location));
        if (contextMap.containsKey("class")) {
            output.append(" ");
            output.append(GeneralUtil.htmlEncode((String) contextMap.get("class")));
        }
        output.append("\">");

        boolean separators = Boolean.TRUE.equals(contextMap.get("separators"));
        boolean showIcons = Boolean.TRUE.equals(contextMap.get("showIcons"));
        boolean showName = Boolean.TRUE.equals(contextMap.get("showName"));
        boolean showDescription = Boolean.TRUE.equals(contextMap.get("showDescription"));
        boolean showBundled = Boolean.TRUE.equals(contextMap.get("showBundled"));
        String separator = (String) contextMap.get("separator");

        // get the action name (so we know if we should mark one as current)
        String currentAction = null;
        // The builder's current action name is stored without a suffix, so ".action" is added to
        // match rendered links. If no name is stored, no item is marked current.
        if (Boolean.TRUE.equals(contextMap.get("current"))) {
            currentAction = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.actionName");
            if (currentAction != null) {
                currentAction += ".action";
            }
        }

        // render any sections
        List sections = webInterfaceManager.getDisplayableSections(location, contextMap);
        if (sections != null && sections.size() != 0) {
            Iterator iterator = sections.iterator();
            while (iterator.hasNext()) {
                WebSectionModuleDescriptor sectionDescriptor = (WebSectionModuleDescriptor) iterator.next();
                // Items of a section are looked up at "location/sectionKey", not at the location
                // itself.
                String sectionLocation = location + "/" + sectionDescriptor.getKey();
                // In separators mode, sections get no li or nested ul. Their items land flat in
                // the outer ul, with a separator li after each section that has items.
                if (!separators) {
                    output.append("<li class=\"section section-");
                    output.append(cssSafeClassname(sectionLocation));
                    output.append("\">");
                    output.append(sectionDescriptor.getName());
                }
                // render the items under the section
                List items = webInterfaceManager.getDisplayableItems(sectionLocation, contextMap);
                if (items != null && items.size() != 0) {
                    if (!separators) {
                        output.append("<ul class=\"items\">");
                    }
                    Iterator itemIterator = items.iterator();
                    while (itemIterator.hasNext()) {
                        WebItemModuleDescriptor webItem = (WebItemModuleDescriptor) itemIterator.next();
                        // With bundled=false, items from bundled or system plugins are skipped. A
                        // separator is still written even if every item of a section was skipped.
                        if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) {
                            continue;
                        }
                        output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription,
                                separator, currentAction));
                    }
                    if (!separators) {
                        output.append("</ul>");
                    } else {
                        output.append("<li class=\"menu-separator \"> </li>");
                    }
                }
                if (!separators) {
                    output.append("</li>");
                }
            }
        }

        // render any web items not nested under a section
        List items = webInterfaceManager.getDisplayableItems(location, contextMap);
        if (items != null && items.size() != 0) {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                WebItemModuleDescriptor webItem = (WebItemModuleDescriptor) iterator.next();
                if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) {
                    continue;
                }
                output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription,
                        separator, currentAction));
            }
        }

        output.append("</ul>");
        return output.toString();
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // The license check runs before any parameter is read.
        if (!EulaManager.getInstance().getEula()) throw new MacroException("Not licensed!");

        StringBuffer output = new StringBuffer();

        Map contextMap = makeContextMap(renderContext, parameters);
        // Since name defaults to true, this only fails for name=false when description is not
        // "true".
        if (Boolean.FALSE.equals(contextMap.get("showName")) && Boolean.FALSE.equals(contextMap.get("showDescription"))) {
            throw new MacroException("You mist display either the name or description (or both)");
        }

        // get the location if specified
        String location = (String) parameters.get("0");
        if (location == null) {
            location = (String) parameters.get("location");
        }
        if (location != null) {
            output.append(listLocation(renderContext, location, contextMap));
        } else {
            // With no location, each default location becomes an li that holds its raw name as
            // text, followed by its own list.
            output.append("<ul class=\"webuilist\">");
            for (int i = 0; i < locations.length; i++) {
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

/*
 * Renders Confluence web-interface sections and their items as nested HTML lists. execute builds
 * one context map from the macro parameters and the current user, page and space, then lists
 * either a single location or each entry of a fixed set of system locations. For each location,
 * listLocation asks the web interface manager for the displayable sections and items and hands
 * each item to renderItem, which writes one list entry. The same map feeds the manager's
 * conditions and URL rendering and also carries the display flags that listLocation reads back, so
 * makeContextMap has to run before anything is listed. The locale and i18n bean are resolved on
 * first use and then kept on the instance.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderMacro;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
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
	
    private Locale userLocale;
    
    private I18NBean i18NBean;
    
    public void setI18NBeanFactory(I18NBeanFactory i18NBeanFactory) {
        this.i18NBeanFactory = i18NBeanFactory;
    }

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }
    
    /**
     * Resolves the bean once from the cached locale and reuses it for later calls on this
     * instance.
     */
    private I18NBean getI18n() {
        if (i18NBean == null) {
            i18NBean = i18NBeanFactory.getI18NBean(getLocale());
        }
        return i18NBean;
    }

    /**
     * Looks up the locale of the remote user, which comes from the inherited macro base, on the
     * first call and caches it in userLocale.
     */
    private Locale getLocale() {
        if (userLocale == null) {
            userLocale = localeManager.getLocale(getRemoteUser());
        }
        return userLocale;
    }
    
	/**
	 * Used only when no location parameter is given. execute then renders all 13 of these
	 * locations in this order.
	 */
	private String[] locations = { "system.admin", "system.space",
			"system.space.admin", "system.space.advanced",
			"system.content.add", "system.content.action", "system.comment.action",
		    "system.space.pages", "system.space.labels", "system.space.actions",
		    "system.labels", "system.user", "system.profile"
		};
	
	public void setWebInterfaceManager(WebInterfaceManager webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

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
	 * Turns a location or key into class tokens by replacing slashes with spaces and dots with
	 * hyphens, then HTML-encodes the result. For example, "system.space.admin/foo" becomes
	 * "system-space-admin foo", which is two class names.
	 */
	private String cssSafeClassname(String name) {
		return GeneralUtil.htmlEncode(name.replaceAll("/", " ").replaceAll("\\.", "-"));
	}

	@SuppressWarnings("unchecked")
	private Map makeContextMap(RenderContext renderContext, Map parameters) throws MacroException {
		Map context = new HashMap();
		context.put("user", AuthenticatedUserThreadLocal.getUser());
		// The helper can be null. In that case the map has no helper, page or space keys, and
		// web-item conditions evaluate without them.
		GlobalHelper helper = getGlobalHelper(renderContext);
		if (helper != null) {
			context.put("helper", helper);
			context.put("page", helper.getPage());
			context.put("space", helper.getSpace());
		}
		// default is show
		context.put("showBundled", !"false".equalsIgnoreCase((String)parameters.get("bundled")));
		context.put("showIcons", !"false".equalsIgnoreCase((String)parameters.get("icons")));
		context.put("showName", !"false".equalsIgnoreCase((String)parameters.get("name")));
		// default is not show
		context.put("showDescription", "true".equalsIgnoreCase((String)parameters.get("description")));
		context.put("separators", "true".equalsIgnoreCase((String)parameters.get("separators")));
		context.put("current", "true".equalsIgnoreCase((String)parameters.get("current")));
		// The separator text goes between the name and the description when both are shown. It
		// defaults to " - ".
		String separator = (String)parameters.get("separator");
		if (separator == null) {
			separator = " - ";
		}
		context.put("separator", separator);
		// class and itemclass are put into the map only when they are given, because listLocation
		// and renderItem test for them with containsKey.
		String className = (String)parameters.get("class");
		if (className != null) {
			context.put("class", className);
		}
		String itemClassName = (String)parameters.get("itemclass");
		if (itemClassName != null) {
			context.put("itemclass", itemClassName);
		}
		return context;
	}

	/**
	 * Writes one li for an item. Its classes come from the item's section and key, plus itemclass
	 * and "current" when they apply. The body is an optional icon followed by a link whose text is
	 * the label, the description, or both. The rendered link serves both as the href and as the
	 * text searched for the current action.
	 */
	private String renderItem(RenderContext renderContext, WebItemModuleDescriptor webItem, Map contextMap, boolean showIcons, boolean showName, boolean showDescription, String separator, String currentAction) {
		StringBuffer output = new StringBuffer();
		String contextPath = bootstrapManager.getWebAppContextPath();
		output.append("<li class=\"item item-");
		output.append(cssSafeClassname(webItem.getSection()));
		output.append(" ");
		output.append(cssSafeClassname(webItem.getKey()));
		if (contextMap.containsKey("itemclass")) {
			output.append(" ");
			output.append(GeneralUtil.htmlEncode((String)contextMap.get("itemclass")));
		}
		String link = webItem.getLink().getRenderedUrl(contextMap);
		// Matching is a plain substring test. With currentAction "viewpage.action", any link
		// containing that text is marked current.
		if (currentAction != null && link != null) {
			if (link.indexOf(currentAction) > -1) {
				output.append(" current");
			}
		}
		output.append("\">");
		if (showIcons && webItem.getIcon() != null) {
			// warning this may trip up on some wierd plugins
			String img = null;
			// If the icon URL chain throws a NullPointerException, img stays null and the item is
			// written without an image.
			try {
				img = webItem.getIcon().getUrl().getRenderedUrl(contextMap);
			} catch (NullPointerException e) {
				// ignore it!
			}
			if (img != null) {
				output.append("<img src=\"");
				output.append(contextPath);
				output.append(img);
				output.append("\">");
			}
		}
		// The web app context path is prefixed to both the image source and the link, so the
		// rendered URLs are expected to be relative to it.
		output.append("<a href=\"");
		output.append(contextPath);
		output.append(link);
		output.append("\">");
		if (showName) {
			output.append(webItem.getWebLabel().getDisplayableLabel(
					(HttpServletRequest) BuilderUtils.getRequest(renderContext), contextMap));
		}
		if (showName && showDescription) {
			output.append(GeneralUtil.htmlEncode(separator));
		}
		if (showDescription) {
			output.append(webItem.getLink().getDescriptor().getDescription());
		}
		output.append("</a></li>");
		return output.toString();
	}

	@SuppressWarnings("unchecked")
	private String listLocation(RenderContext renderContext, String location, Map contextMap) {
		StringBuffer output = new StringBuffer();
		output.append("<ul class=\"location location-");
		output.append(cssSafeClassname(location));
		if (contextMap.containsKey("class")) {
			output.append(" ");
			output.append(GeneralUtil.htmlEncode((String)contextMap.get("class")));
		}
		output.append("\">");
		boolean separators = Boolean.TRUE.equals(contextMap.get("separators"));
		boolean showIcons = Boolean.TRUE.equals(contextMap.get("showIcons"));
		boolean showName = Boolean.TRUE.equals(contextMap.get("showName"));
		boolean showDescription = Boolean.TRUE.equals(contextMap.get("showDescription"));
		boolean showBundled = Boolean.TRUE.equals(contextMap.get("showBundled"));
		String separator = (String)contextMap.get("separator");
		String currentAction = null;
		if (Boolean.TRUE.equals(contextMap.get("current"))) {
			// The builder data holds an action name without its suffix, so "viewpage" becomes
			// "viewpage.action" for the substring match in renderItem.
			currentAction = (String)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.actionName");
			if (currentAction != null) {
				currentAction = currentAction  + ".action";
			}
		}
		List sections = webInterfaceManager.getDisplayableSections(location,
				contextMap);
		if (sections != null && sections.size() != 0) {
			Iterator iterator = sections.iterator();
			while (iterator.hasNext()) {
				WebSectionModuleDescriptor sectionDescriptor = (WebSectionModuleDescriptor)iterator.next();
				// Items of a section are registered under the location joined to the section key
				// with a slash, for example "system.admin/security".
				String sectionLocation = location + "/" + sectionDescriptor.getKey();
				if (!separators) {
					output.append("<li class=\"section section-");
					output.append(cssSafeClassname(sectionLocation));
					output.append("\">");
					output.append(sectionDescriptor.getName());
				}
				List items = webInterfaceManager.getDisplayableItems(
						sectionLocation, contextMap);
				if (items != null && items.size() != 0) {
					if (!separators) {
						output.append("<ul class=\"items\">");
					}
					Iterator itemsIterator = items.iterator();
					while (itemsIterator.hasNext()) {
						WebItemModuleDescriptor webItem = (WebItemModuleDescriptor)itemsIterator.next();
						// When bundled=false, items from bundled or system plugins are skipped.
						// The same filter is applied again below to the location's own items.
						if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) {
							continue;
						}
						output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription, separator, currentAction));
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
		List items = webInterfaceManager.getDisplayableItems(location, contextMap);
		if (items != null && items.size() != 0) {
			Iterator itemsIterator = items.iterator();
			while (itemsIterator.hasNext()) {
				WebItemModuleDescriptor webItem = (WebItemModuleDescriptor)itemsIterator.next();
				if (!showBundled && (webItem.getPlugin().isBundledPlugin() || webItem.getPlugin().isSystemPlugin())) {
					continue;
				}
				output.append(renderItem(renderContext, webItem, contextMap, showIcons, showName, showDescription, separator, currentAction));
			}
		}
		output.append("</ul>");
		return output.toString();
	}
	
    @SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext)
    		throws MacroException {

    	// The licence check runs before any output is built.
    	isLicensed();

		StringBuffer output = new StringBuffer();
		
		Map contextMap = makeContextMap(renderContext, parameters);

		// showName is on by default, so this rejection happens only when name=false is given and
		// description=true is not.
		if (Boolean.FALSE.equals(contextMap.get("showName")) && Boolean.FALSE.equals(contextMap.get("showDescription"))) {
			throw new MacroException("You mist display either the name or description (or both)");
		}
	    
		// The unnamed first parameter takes precedence over the named "location" parameter.
		String location = (String)parameters.get("0");
		if (location == null) {
		    location = (String)parameters.get("location");
		}
		if (location != null) {
			output.append(listLocation(renderContext, location, contextMap));
		} else {
			// Each fixed location is wrapped in an li labelled with its raw location string, and
			// its own ul is nested inside.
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

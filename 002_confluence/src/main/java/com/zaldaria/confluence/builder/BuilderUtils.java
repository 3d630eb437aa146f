package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class BuilderUtils {

	private static Logger log = Logger.getLogger(BuilderUtils.class);

	/**
	 * All keys share this prefix so builder attributes stay apart from other request, session and
	 * render-context entries.
	 */
	private static final String KEY_PREFIX = "zaldaria.builder";
	public static final String BUILDER_DATA = KEY_PREFIX + ".builderData";
	public static final String REQUEST = KEY_PREFIX + ".request";
	public static final String LAYOUT = KEY_PREFIX + ".layout";
	public static final String LAYOUT_ID = KEY_PREFIX + ".layoutId";
	public static final String SPACE_KEY = KEY_PREFIX + ".spacekey";
	public static final String SITEMESH_PAGE = KEY_PREFIX + ".sitemeshPage";
	public static final String GLOBAL_HELPER = KEY_PREFIX + ".helper";
	public static final String LABELS_STRING = KEY_PREFIX + ".labelsString";
	public static final String PAGE_TITLE = KEY_PREFIX + ".pageTitle";
	public static final String MODE = KEY_PREFIX + ".mode";
	public static final String CONTEXT = KEY_PREFIX + ".context";
	public static final String DECORATOR = KEY_PREFIX + ".decorator";
	public static final String ACCESS_KEYS = KEY_PREFIX + ".accessKeys";
	public static final String ACCESS_LINKS = KEY_PREFIX + ".accessLinks";
	public static final String ACTION_NAME = KEY_PREFIX + ".actionName";
	public static final String SIDEBAR_COLLAPSE = KEY_PREFIX + ".sidebarCollapsed.";
	public static final String FORCE_SIDEBAR_COLLAPSE = KEY_PREFIX + ".forceSidebarCollapsed.";
	public static final String RSS_FEEDS = KEY_PREFIX + ".rssFeeds";
	public static final String REPLACEMENTS = KEY_PREFIX + ".replacements";

	public static final String PLUGIN_KEY = "com.zaldaria.confluence.themes.sitebuilder";

	private static BootstrapManager bootstrapManager;
	private static SettingsManager settingsManager;
	private static ThemeManager themeManager;
	private static PluginAccessor pluginAccessor;
	private static WebResourceManager webResourceManager;
	private static I18NBeanFactory i18NBeanFactory;
	private static LocaleManager localeManager;
	private static ColourSchemeManager colourSchemeManager;

	/**
	 * Gets BootstrapManager from the spring container
	 * @return BootstrapManager
	 */
	public static BootstrapManager getBootstrapManager() {
		// The component is looked up once and kept for the life of the class. A null from the
		// container is not kept, so the next call looks it up again.
		if (bootstrapManager == null) {
			bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
		}
		return bootstrapManager;
	}

	/**
	 * Gets SettingsManager from the spring container
	 * @return SettingsManager
	 */
	public static SettingsManager getSettingsManager() {
		if (settingsManager == null) {
			settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
		}
		return settingsManager;
	}

	/**
	 * Gets ThemeManager from the spring container
	 * @return ThemeManager
	 */
	public static ThemeManager getThemeManager() {
		if (themeManager == null) {
			themeManager = (ThemeManager) ContainerManager.getComponent("themeManager");
		}
		return themeManager;
	}

	/**
	 * Gets PluginAccessor from the spring container
	 * @return PluginAccessor
	 */
	public static PluginAccessor getPluginAccessor() {
		if (pluginAccessor == null) {
			pluginAccessor = (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
		}
		return pluginAccessor;
	}

	/**
	 * Gets WebResourceManager from the spring container
	 * @return WebResourceManager
	 */
	public static WebResourceManager getWebResourceManager() {
		if (webResourceManager == null) {
			webResourceManager = (WebResourceManager) ContainerManager.getComponent("webResourceManager");
		}
		return webResourceManager;
	}

	/**
	 * Gets I18NBeanFactory from the spring container
	 * @return I18NBeanFactory
	 */
	public static I18NBeanFactory getI18NBeanFactory() {
		if (i18NBeanFactory == null) {
			i18NBeanFactory = (I18NBeanFactory) ContainerManager.getComponent("i18NBeanFactory");
		}
		return i18NBeanFactory;
	}

	/**
	 * Gets LocaleManager from the spring container
	 * @return LocaleManager
	 */
	public static LocaleManager getLocaleManager() {
		if (localeManager == null) {
			localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
		}
		return localeManager;
	}

	/**
	 * Gets ColourSchemeManager from the spring container
	 * @return ColourSchemeManager
	 */
	public static ColourSchemeManager getColourSchemeManager() {
		if (colourSchemeManager == null) {
			colourSchemeManager = (ColourSchemeManager) ContainerManager.getComponent("colourSchemeManager");
		}
		return colourSchemeManager;
	}

	/**
	 * Returns the User object for the currently logged-in user
	 * @return the current user
	 */
	public static User getRemoteUser() {
		return AuthenticatedUserThreadLocal.getUser();
	}

	/**
	 * Gets i18n string based on current user
	 * @param key The key to a string present in a .properties file
	 * @return the value of the key based on the remote user's locale
	 */
	public static String getText(String key) {
		// The locale follows the current user, so the same key can give different text per user.
		return getI18NBeanFactory().getI18NBean(
				   getLocaleManager().getLocale(getRemoteUser())).getText(key);
	}

	/**
	 * Get the version of the Site Builder plugin from the plugin descriptor
	 * @return the plugin version
	 */
	public static String getVersion() {
		return getPluginAccessor().getPlugin(PLUGIN_KEY).getPluginInformation().getVersion();

	}

    /**
     * Is the currently themed Site Builder?
     * @param spacekey
     * @return boolean The theme status
     */
    public static boolean isBuilderThemed(String spacekey) {
        String themeId = null;

		if (spacekey != null) {
			themeId = getThemeManager().getSpaceThemeKey(spacekey);
        }

		// An empty or missing space theme key means the space uses the global theme.
		if (themeId == null || themeId.length() == 0) {
            themeId = getThemeManager().getGlobalThemeKey();
		}

		// The match ignores case and needs the full "<plugin key>:sitebuilder" theme key.
		return (PLUGIN_KEY + ":sitebuilder").equalsIgnoreCase(themeId);
    }

	/**
	 * Checks the Confluence build number meets the given build number
	 *
	 * @param targetBuild the build number to compare
	 * @return true if the Confluence build being run is at least the given build number
	 */
	public static boolean atLeastBuild(int targetBuild) {
		try {
			// A build number that is null or not numeric makes Integer.valueOf throw
			// NumberFormatException, so the result is false rather than an error.
			Integer buildNo = Integer.valueOf(getBootstrapManager().getBuildNumber());
			return buildNo >= targetBuild;
		} catch (NumberFormatException e) {
			return false;
		}
	}

    /**
	 * Gets the HttpSession from the ServletRequest
	 *
     * @param req
     * @return HttpSession
     */
	public static HttpSession getHttpSession(ServletRequest req) {
		if (req instanceof HttpServletRequest) {
			// getSession() creates a session if none exists yet. Non-HTTP requests give null, and
			// callers log a warning and carry on.
			return ((HttpServletRequest) req).getSession();
		} else {
			return null;
		}
	}

    /**
	 * Gets a preference from the session
	 * 
	 * @param req
	 * @param key
	 * @return the preference value
	 */
	public static Object getFromHttpSession(ServletRequest req, String key) {
		HttpSession session = getHttpSession(req);
		if (session != null) {
			// Null both when the attribute is absent and when there is no HTTP session.
			return session.getAttribute(key);
		} else {
			log.warn("Unable to retrieve preference from session: HttpSession not available");
			return null;
		}
	}

    /**
	 * Removes a preference from the session
	 *
     * @param req
     * @param key
     */
    public static void removeFromHttpSession(ServletRequest req, String key) {
		HttpSession session = getHttpSession(req);
		if (session != null) {
			session.removeAttribute(key);
		} else {
			log.warn("Unable to save preference in session: HttpSession not available");
        }
    }

    /**
	 * Saves the preference in the current session
	 *
     * @param req
     * @param key the preference key to be accessed
     * @param value the preference value
     */
    public static void putInHttpSession(ServletRequest req, String key, Object value) {
		HttpSession session = getHttpSession(req);

		if (session != null) {
			session.setAttribute(key, value);
		} else {
			log.warn("Unable to save preference in session: HttpSession not available");
		}
	}

	private static void removeBuilderData(Map builderData, String key) {
		// The key must not be null, because ConcurrentHashMap throws on null keys in containsKey.
		// A null map is a no-op.
		if (builderData != null && builderData.containsKey(key)) {
			builderData.remove(key);
		}
	}

	private static void setBuilderData(Map builderData, String key, Object value) {
		// Only the first non-null value for a key is kept, and later calls are ignored, so
		// replacing a value needs removeBuilderData first. The null check also matters because
		// ConcurrentHashMap rejects null values.
		if (value != null && builderData != null && !builderData.containsKey(key)) {
			builderData.put(key, value);
		}
	}

	private static void setBuilderStringData(Map builderData, String key, String str) {
		// Null, empty and whitespace-only strings are never stored. A non-blank string is stored
		// untrimmed, so "  x " stays "  x ".
		if (str != null && str.trim().length() != 0) {
			setBuilderData(builderData, key, str);
		}
	}

	private static Object getBuilderData(Map builderData, String key) {
		// Gives null both for a missing key and for a null map.
		if (builderData != null && builderData.containsKey(key)) {
			return builderData.get(key);
		}
		return null;
	}

	/**
	 * Get a hashmap that holds builder data for this request.
	 *
	 * @param req the servlet request
	 * @return a map for use within the request lifetime to store builder data used in macro and decorator rendering
	 */
	public static ConcurrentHashMap getBuilderDataMap(ServletRequest req) {

		// The map lives as a request attribute, so it lasts for one request only. Anything other
		// than a ConcurrentHashMap stored under BUILDER_DATA makes this cast throw
		// ClassCastException.
		ConcurrentHashMap builderData = (ConcurrentHashMap) req.getAttribute(BUILDER_DATA);
		if (builderData == null) {
			builderData = new ConcurrentHashMap();
			req.setAttribute(BUILDER_DATA, builderData);
		}

		return builderData;
	}

	public static void removeBuilderData(ServletRequest req, String key) {
		removeBuilderData(getBuilderDataMap(req), key);
	}

	public static void setBuilderData(ServletRequest req, String key, Object value) {
		setBuilderData(getBuilderDataMap(req), key, value);
	}

	public static void setBuilderStringData(ServletRequest req, String key, String str) {
		setBuilderStringData(getBuilderDataMap(req), key, str);
	}

	public static Object getBuilderData(ServletRequest req, String key) {
		return getBuilderData(getBuilderDataMap(req), key);
	}

	/**
	 * Get a hashmap that holds builder data for this request.
	 *
	 * @param renderContext
	 * @return a map for use within the request lifetime to store builder data used in macro and decorator rendering
	 */
	public static ConcurrentHashMap getBuilderDataMap(RenderContext renderContext) {

		// When a request is available this map is the request's own map, so data set through the
		// RenderContext or ServletRequest overloads is shared. Without a request the map lives
		// only on this RenderContext.
		ConcurrentHashMap builderData = (ConcurrentHashMap) renderContext.getParam(BUILDER_DATA);
		if (builderData == null) {
			if (getRequest(renderContext) != null) {
				builderData = getBuilderDataMap(getRequest(renderContext));
			} else {
				log.error("Unable to retrieve the request object, falling back to storing builder data on renderContext only");
				builderData = new ConcurrentHashMap();
			}
			// Cached on the context so later calls skip the request lookup, and so a fallback map
			// is reused rather than recreated.
			renderContext.addParam(BUILDER_DATA, builderData);
		}

		return builderData;
	}

	public static void removeBuilderData(RenderContext renderContext, String key) {
		removeBuilderData(getBuilderDataMap(renderContext), key);
	}

	public static void setBuilderData(RenderContext renderContext, String key, Object value) {
		setBuilderData(getBuilderDataMap(renderContext), key, value);
	}

	public static void setBuilderStringData(RenderContext renderContext, String key, String str) {
		setBuilderStringData(getBuilderDataMap(renderContext), key, str);
	}

	public static Object getBuilderData(RenderContext renderContext, String key) {
		return getBuilderData(getBuilderDataMap(renderContext), key);
	}

	/**
	 * Get the ServletRequest
	 *
	 * @param renderContext
	 * @return the request
	 */
	public static ServletRequest getRequest(RenderContext renderContext) {
		// The request is cached on the context once found. A null result is not cached, so each
		// later call retries ServletActionContext.
		ServletRequest req = (ServletRequest) renderContext.getParam(REQUEST);
		if (req == null) {
			req = ServletActionContext.getRequest();
			if (req != null) {
				renderContext.addParam(REQUEST, req);
			}
		}
		return req;
	}

	/**
	 * Saves the preference in the current session
	 *
	 * @param renderContext context
	 * @param key the preference key to be accessed
	 * @param value the preference value
	 */
	public static void putInHttpSession(RenderContext renderContext, String key, Object value) {

		putInHttpSession(getRequest(renderContext), key, value);

	}

	/**
	 * Removes a preference from the session
	 *
	 * @param renderContext context
	 * @param key the preference key to be removed
	 */
	public static void removeFromHttpSession(RenderContext renderContext, String key) {

		removeFromHttpSession(getRequest(renderContext), key);

	}

	/**
	 * Gets a preference from the session
	 *
	 * @param renderContext context
	 * @param key the preference key to be accessed
	 * @return the preference value
	 */
	public static Object getFromHttpSession(RenderContext renderContext, String key) {

		return getFromHttpSession(getRequest(renderContext), key);
	}

	/**
	 * Gets the path to icons/workplace.png
	 *
	 * @return path to icon without the filename
	 */
	public static String getIconPath() {
		String iconurl = getWebResourceManager().getStaticPluginResource(PLUGIN_KEY +
				":" + "sitebuilder", "icons/workplace.png");

		String contextPath = getBootstrapManager().getWebAppContextPath();
		// This assumes the URL starts with the context path and contains the file name, otherwise
		// substring throws. With context path "/wiki" and URL "/wiki/s/x/icons/workplace.png" the
		// result is "/s/x/icons/".
		return iconurl.substring(contextPath !=
				null ? contextPath.length() : 0, iconurl.indexOf("workplace.png"));
	}

	/**
	 * The helper is built at most once per request and then reused from builder data. It is null
	 * when no ConfluenceActionSupport action is found.
	 */
	public static GlobalHelper getGlobalHelper() {
		GlobalHelper helper = null;

		ServletRequest req = ServletActionContext.getRequest();
		if (req != null) {
			helper = (GlobalHelper) getBuilderData(req, GLOBAL_HELPER);
		}

		if (helper == null) {
			Action action = null;
			
			if (ActionContext.getContext() != null && ActionContext.getContext().getActionInvocation() != null) {
				action = ActionContext.getContext().getActionInvocation().getAction();
			}
			
			// Fall back to the servlet action context when no action was found above
			if (action == null && ServletActionContext.getContext() != null && ServletActionContext.getContext().getActionInvocation() != null) {
				action = ServletActionContext.getContext().getActionInvocation().getAction();
			}

			// A null action fails instanceof, so no helper is created or cached.
			if (action instanceof ConfluenceActionSupport) {
				helper = new GlobalHelper((ConfluenceActionSupport) action);

				// Without a request the helper is still returned but not cached, so the next call
				// builds a new one.
				if (req != null) {
					BuilderUtils.setBuilderData(req, GLOBAL_HELPER, helper);
				}
			}
		}
		return helper;
	}

	/**
	 * Get Colour Scheme. A space using the global scheme that has a parent space uses the parent's scheme.
	 *
	 * @param spacekey
	 * @return ColourScheme
	 */
	public static ColourScheme getColourScheme(final String spacekey) {
		return getColourScheme(spacekey, new HashSet<String>());
	}

	private static ColourScheme getColourScheme(final String spacekey, final Set<String> visited) {
		ColourScheme cs = null;
		if (spacekey != null) {
			String type = getSettingsManager().getSpaceSettings(spacekey).getColourSchemesSettings().getColourSchemeType();

			// Recurses up the parent chain until a space has no parent or is not on the global
			// scheme type.
			if ("global".equalsIgnoreCase(type) && MetadataManager.getInstance().hasParentSpace(spacekey) && visited.add(spacekey)) {
				cs = getColourScheme(MetadataManager.getInstance().getParentSpacekey(spacekey), visited);
			} else {
				cs = getColourSchemeManager().getSpaceColourScheme(spacekey);
			}
		}

		// A null spacekey, or a space with no scheme of its own, falls back to the global colour
		// scheme.
		return cs != null ? cs : getColourSchemeManager().getGlobalColourScheme();
	}

}

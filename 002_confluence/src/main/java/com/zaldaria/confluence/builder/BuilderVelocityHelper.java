/*
 * Serves Velocity templates by working out page data once per request and caching it in the
 * builder data store. That data includes the layout, rendered panels, wiki page context, excerpt,
 * meta tags, flag classes and RSS links. Setters store template-supplied values under fixed keys
 * through BuilderUtils. Getters read those keys and otherwise compute the value from the layout,
 * space, page or request. Most getters cache what they compute, so later calls in the same request
 * reuse it. Call order matters: preFetch injects dependencies if needed, and preRender renders
 * every panel before doPanelMoveTo and processContent fill in moved content.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.ContentPanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.managers.FilteredActionManager;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.sitemesh.parser.AbstractPage;
import com.opensymphony.webwork.ServletActionContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.hibernate.LazyInitializationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Public helper methods for the use of Velocity templates.
 */
public class BuilderVelocityHelper {
    private static final Logger log = Logger.getLogger(BuilderVelocityHelper.class);
    /**
     * Content property name that getExcerpt reads first; the entity's own excerpt is used only
     * when this property is empty.
     */
    public static final String EXCERPT_KEY = "confluence.excerpt";
    /**
     * Prefix of every cache key built below, so all of this helper's values share one namespace in
     * the builder data store.
     */
    public static final String KEY_PREFIX = "zaldaria.builder";
    /**
     * Cache key for the PageContext that getPageContext builds, so every panel rendered in one
     * request shares the same context object.
     */
    private static final String PAGE_CONTEXT = KEY_PREFIX + ".pageContext";
    /**
     * These panel keys hold each panel's rendered HTML. getRenderedPanel writes them,
     * doPanelMoveTo rewrites them with moved content filled in, and clearPanelCaches deletes them.
     */
    private static final String LEFT_ADBAR_PANEL = KEY_PREFIX + ".panel.leftAdbar";
    private static final String RIGHT_ADBAR_PANEL = KEY_PREFIX + ".panel.rightAdbar";
    private static final String HEADER_PANEL = KEY_PREFIX + ".panel.header";
    private static final String MENU_PANEL = KEY_PREFIX + ".panel.menu";
    private static final String NAVIGATION_PANEL = KEY_PREFIX + ".panel.navigation";
    private static final String TITLE_PANEL = KEY_PREFIX + ".panel.title";
    private static final String LEFT_SIDEBAR_PANEL = KEY_PREFIX + ".panel.leftSidebar";
    private static final String RIGHT_SIDEBAR_PANEL = KEY_PREFIX + ".panel.rightSidebar";
    private static final String FOOTNOTES_PANEL = KEY_PREFIX + ".panel.footnotes";
    private static final String FOOTER_PANEL = KEY_PREFIX + ".panel.footer";
    /**
     * Cache key for the rendered page title; clearPanelCaches removes it, but preRender neither
     * renders it nor passes it to doPanelMoveTo.
     */
    private static final String RENDERED_PAGE_TITLE = KEY_PREFIX + ".renderedPageTitle";
    /**
     * Cache key for the dashboard panel, which is rendered only when a template asks for it and is
     * not among the keys clearPanelCaches removes.
     */
    private static final String RENDERED_DASHBOARD = KEY_PREFIX + ".dashboard";
    /**
     * Cache key for the rendered wiki-action panel; its source wiki text is read from a different
     * key ending in "wiki-action".
     */
    private static final String RENDERED_WIKIACTION = KEY_PREFIX + ".wiki-content";
    private static final String FLAG_LOGIC_PANEL = KEY_PREFIX + ".flagLogic";
    /**
     * Cache key for the excerpt; an empty string is stored when none is found, so the lookup runs
     * only once per request.
     */
    private static final String EXCERPT = KEY_PREFIX + ".excerpt";
    /**
     * Cache key for the robots directive string, which is written only when at least one directive
     * applies.
     */
    private static final String ROBOTS = KEY_PREFIX + ".robots";
    /**
     * Render mode pushed onto the page context for every wiki render in this class; it is the full
     * mode with the flag value 256 suppressed.
     */
    private static final RenderMode RENDER_MODE = RenderMode.suppress( 256L );
    /**
     * Regular expression that removes everything from a '<' to the next '>', so "<b>Home</b> page"
     * becomes "Home page".
     */
    private static final String STRIP_TAGS = "<[^>]*>";
    /**
     * preFetch also treats a null value here as the sign that no dependencies have been injected
     * yet.
     */
    private WikiStyleRenderer wikiStyleRenderer;    // Renderer to process wiki mark-up
    private SpaceManager spaceManager;
    private PluginAccessor pluginAccessor;
    private ContentPropertyManager contentPropertyManager;
    private WebResourceManager webResourceManager;
    private BootstrapManager bootstrapManager;
    private SettingsManager settingsManager;
    private UserAccessor userAccessor;
    private LayoutManager layoutManager;

    /**
     * Key to get panel id from wiki rendering context
     */
    public static final String PANEL_ID = KEY_PREFIX + ".panelId";
    /**
     * Decides whether the current user is a global administrator; processContent uses it to skip
     * action filters, and isAdmin exposes it to templates.
     */
    private BuilderPermissionManager builderPermissionManager;
    private PermissionManager permissionManager;
    private BuilderResourceManager builderResourceManager;
    /**
     * Supplies the per-space action filter patterns and the wiki text shown when an action is
     * blocked.
     */
    private FilteredActionManager filteredActionManager;

    /**
     * The setters below are called by the container, or by ContainerManager.autowireComponent in
     * preFetch when nothing has been injected yet.
     */
    public void setFilteredActionManager( FilteredActionManager filteredActionManager ) {
        this.filteredActionManager = filteredActionManager;
    }

    public void setBuilderResourceManager( BuilderResourceManager builderResourceManager ) {
        this.builderResourceManager = builderResourceManager;
    }

    public void setPermissionManager( PermissionManager permissionManager ) {
        this.permissionManager = permissionManager;
    }

    public void setBuilderPermissionManager( BuilderPermissionManager builderPermissionManager ) {
        this.builderPermissionManager = builderPermissionManager;
    }

    public void setLayoutManager( LayoutManager layoutManager ) {
        this.layoutManager = layoutManager;
    }

    /**
     * Only getLayout calls this; other methods read the layoutManager field directly, which is the
     * same object.
     */
    private LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setWikiStyleRenderer( WikiStyleRenderer wikiStyleRenderer ) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setPluginAccessor( PluginAccessor pluginAccessor ) {
        this.pluginAccessor = pluginAccessor;
    }

    public void setSpaceManager( SpaceManager spaceManager ) {
        this.spaceManager = spaceManager;
    }

    public void setContentPropertyManager( ContentPropertyManager contentPropertyManager ) {
        this.contentPropertyManager = contentPropertyManager;
    }

    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public void setWebResourceManager( WebResourceManager webResourceManager ) {
        this.webResourceManager = webResourceManager;
    }

    public void setBootstrapManager( BootstrapManager bootstrapManager ) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setSettingsManager( SettingsManager settingsManager ) {
        this.settingsManager = settingsManager;
    }

    public void setUserAccessor( UserAccessor userAccessor ) {
        this.userAccessor = userAccessor;
    }

    /**
     * Render wiki text as HTML using the Confluence wiki renderer.
     *
     * @param wiki        Wiki text.
     * @param rm          Render mode.
     * @param pageContext Contains Context object to use
     * @return String representing wiki after rendering.
     */
    private String wikiRender( String wiki, RenderMode rm, PageContext pageContext ) {
        // Returns null for null wiki text or a null context, so callers such as processContent
        // must check the result before using it.
        if ( ( wiki == null ) || ( pageContext == null ) ) {
            return null;
        }

        if ( rm != null ) {
            pageContext.pushRenderMode( rm );
        }

        // Starts as the raw wiki text, so a RuntimeException from the renderer yields the
        // unrendered text rather than null.
        String output = wiki;
        try {
            output = wikiStyleRenderer.convertWikiToXHtml( pageContext, wiki );
        }
        catch ( RuntimeException e ) {
            log.error( e );
        }

        // Restores the shared, cached page context to its previous mode for the next render; every
        // caller in this class passes RENDER_MODE, so each push here is matched by this pop.
        pageContext.popRenderMode();
        return output;
    }

    /**
     * Render a string as a velocity template.
     *
     * @param vtl velocity to render
     * @return string containing rendered velocity
     */
    private String velocityRender( String vtl ) {
        // Null in, null out.
        if ( null == vtl ) {
            return null;
        }
        // Stays null if rendering throws, so a failing template yields null content rather than
        // the raw template text.
        String output = null;
        try {
            // Uses a fresh default macro velocity context, so only variables present in that
            // context are available to panel templates.
            output = VelocityUtils.getRenderedContent( vtl, MacroUtils.defaultVelocityContext() );
        }
        catch ( RuntimeException e ) {
            log.error( e );
        }
        return output;
    }

    private User getRemoteUser() {
        // Returns null when no user is authenticated; getFlagClasses checks for that before
        // reading user properties.
        return AuthenticatedUserThreadLocal.getUser();
    }

    /**
     * Get the current builder data store state for debugging purposes.
     *
     * @param req ServletRequest for the current page.
     * @return String representing the content of the builder data store
     */
    public String getBuilderDataDebug( ServletRequest req ) {
        // Writes one "  key: value" line per fixed key in the builder data store; a null value
        // appears as "null".
        StringBuffer output = new StringBuffer();

        output.append( "  " );
        output.append( "zaldaria.builder.sitemeshPage" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.sitemeshPage" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.helper" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.helper" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.labelsString" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.labelsString" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.pageTitle" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.pageTitle" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.mode" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.mode" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.context" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.context" ) );
        output.append( "\n  " );
        output.append( "zaldaria.builder.decorator" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.decorator" ) );
        output.append( "\n  " );
        output.append( PAGE_CONTEXT );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, PAGE_CONTEXT ) );
        output.append( "\n  " );
        output.append( "Current " );
        output.append( "zaldaria.builder.layoutId" );
        output.append( ": " );
        output.append( BuilderUtils.getBuilderData( req, "zaldaria.builder.layoutId" ) );
        output.append( "\n  " );
        // "Latched" is read from the HTTP session instead of the request's builder data, so the
        // two layout ids can differ when they are compared.
        output.append( "Latched " );
        output.append( "zaldaria.builder.layoutId" );
        output.append( ": " );
        output.append( BuilderUtils.getFromHttpSession( req, "zaldaria.builder.layoutId" ) );
        output.append( "\n" );

        // The Flags line is added only when at least one flag key is present.
        String flags = getFlagsString( req );
        if ( flags.length() > 0 ) {
            output.append( "Flags: " );
            output.append( flags );
            output.append( "\n" );
        }

        return output.toString();
    }

    private String getFlagsString( ServletRequest req ) {
        // Lists the suffix of every builder-data key that starts with the flags prefix, whatever
        // its value. For example, keys ending in "flags.beta" and "flags.wide" give " beta wide",
        // in map iteration order.
        StringBuffer output = new StringBuffer();
        Map builderData = BuilderUtils.getBuilderDataMap( req );
        Iterator iterator = builderData.keySet().iterator();
        while ( iterator.hasNext() ) {
            String key = (String) iterator.next();
            if ( key.startsWith( "zaldaria.builder.flags." ) ) {
                output.append( " " );
                output.append( key.substring( "zaldaria.builder.flags.".length() ) );
            }
        }
        return output.toString();
    }

    /**
     * Gets the wiki rendering context to use in an adbar.
     *
     * @param req ServletRequest from page
     * @return PageContext
     */
    private PageContext getPageContext( ServletRequest req ) {
        // The context is built once per request and then cached. The entity is looked for, in
        // order, on the helper's page, the helper's space, the stored space key, the helper's
        // space key and the "key" request parameter.
        PageContext pageContext = (PageContext) BuilderUtils.getBuilderData( req, PAGE_CONTEXT );

        if ( pageContext == null ) {
            ContentEntityObject ceo = null;

            // The helper is only present when a template has called setHelper earlier in the
            // request.
            GlobalHelper helper = (GlobalHelper) BuilderUtils.getBuilderData( req, "zaldaria.builder.helper" );
            if ( null != helper ) {
                ceo = helper.getPage();
            }

            // could be a space page which doesn't set helper
            if ( null == ceo ) {
                Space space = null;

                if ( null != helper ) {
                    space = helper.getSpace();
                }
                if ( null == space ) {
                    // A stored space key takes precedence over the helper's key and the request
                    // parameter.
                    String spaceKey = (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.spacekey" );
                    if ( null == spaceKey && null != helper ) {
                        spaceKey = helper.getSpaceKey();
                    }
                    if ( null == spaceKey && null != req ) {
                        // The request parameter named "key" is the last source tried, which covers
                        // space URLs that pass the space key this way.
                        spaceKey = req.getParameter( "key" );
                    }
                    if ( null != spaceKey ) {
                        space = spaceManager.getSpace( spaceKey );
                    }
                }
                if ( null != space ) {
                    ceo = space.getDescription();
                }
            }

            // With no page or space found, a blank context still lets panels render, though they
            // have no entity.
            if ( null == ceo ) {
                pageContext = new PageContext();
            }
            else {
                // The context comes from the page or the space description, so wiki macros in
                // panels render against that content.
                pageContext = ceo.toPageContext();
                // Stores the entity's space key back into builder data, so processContent,
                // getOpenSearchTitle and the space-key getters see it afterwards. Casting through
                // Object lets the code compile; at run time the entity must be a
                // SpaceContentEntityObject.
                BuilderUtils.setBuilderData( req, "zaldaria.builder.spacekey", ( (SpaceContentEntityObject) (Object) ceo ).getSpaceKey() );
            }

            // Puts the current request in the context's params, so anything reading those params
            // during wiki rendering can reach it.
            pageContext.addParam( "zaldaria.builder.request", req );
            // Caching here means the PANEL_ID param set by getRenderedPanel stays on this one
            // shared object between panel renders.
            BuilderUtils.setBuilderData( req, PAGE_CONTEXT, pageContext );
        }

        return pageContext;
    }

    /**
     * Set the AbstractPage object in the builder data store.
     *
     * @param req          ServletRequest for the current page.
     * @param sitemeshPage AbstractPage that is to be stored in the builder data store.
     */
    public void setSitemeshPage( ServletRequest req, AbstractPage sitemeshPage ) {
        // getRobots and getCurrentUrl later read page properties from this stored page.
        BuilderUtils.setBuilderData( req, "zaldaria.builder.sitemeshPage", sitemeshPage );
    }

    /**
     * Set the GlobalHelper object in the builder data store, replacing any existing one.
     *
     * @param req    ServletRequest for the current page.
     * @param helper GlobalHelper that is to be stored in the builder data store.
     */
    public void setHelper( ServletRequest req, GlobalHelper helper ) {
        // A null helper leaves any stored helper in place; getPageContext uses the helper to find
        // the current page or space.
        if ( helper != null ) {
            BuilderUtils.removeBuilderData( req, "zaldaria.builder.helper" );
            BuilderUtils.setBuilderData( req, "zaldaria.builder.helper", helper );
        }
    }

    /**
     * Set the labels string in the builder data store.
     *
     * @param req          ServletRequest for the current page.
     * @param labelsString Object supposed to represents a list of labels.
     */
    public void setLabelsString( ServletRequest req, Object labelsString ) {
        // Stored as its toString() value; null is ignored and leaves any earlier value.
        if ( labelsString != null ) {
            BuilderUtils.setBuilderStringData( req, "zaldaria.builder.labelsString", labelsString.toString() );
        }
    }

    /**
     * Set the pageTitle in the builder data store.
     *
     * @param req       ServletRequest for the current page.
     * @param pageTitle Object representing the page title.
     */
    public void setTitle( ServletRequest req, Object pageTitle ) {
        // Stored as its toString() value; null is ignored, so an earlier title stays in place.
        if ( pageTitle != null ) {
            BuilderUtils.setBuilderStringData( req, "zaldaria.builder.pageTitle", pageTitle.toString() );
        }
    }

    /**
     * Set the mode in the builder data store.
     *
     * @param req  ServletRequest for the current page.
     * @param mode Layout mode.
     */
    public void setMode( ServletRequest req, String mode ) {
        // Unlike setTitle, there is no null check here; getBodyClasses reads the value back as
        // "mode-" plus the value.
        BuilderUtils.setBuilderStringData( req, "zaldaria.builder.mode", mode );
    }

    /**
     * Get the mode string.
     *
     * @param req ServletRequest for the current page.
     * @return String representing the layout mode.
     */
    public String getMode( ServletRequest req ) {
        // Null when no mode was set, in which case getBodyClasses emits "nomode".
        return (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.mode" );
    }

    /**
     * Set the context string in the builder data store.
     *
     * @param req     ServletRequest for the current page.
     * @param context String representing the page context.
     */
    public void setContext( ServletRequest req, String context ) {
        // getBodyClasses reads this back as "context-" plus the value.
        BuilderUtils.setBuilderStringData( req, "zaldaria.builder.context", context );
    }

    /**
     * Get the context string.
     *
     * @param req ServletRequest for the current page.
     * @return String representing the page context.
     */
    public String getContext( ServletRequest req ) {
        return (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.context" );
    }

    /**
     * Set the decorator string in the builder data store.
     *
     * @param req       ServletRequest for the current page.
     * @param decorator String page decorator component.
     */
    public void setDecorator( ServletRequest req, String decorator ) {
        // getBodyClasses reads this back as "decorator-" plus the value.
        BuilderUtils.setBuilderStringData( req, "zaldaria.builder.decorator", decorator );
    }

    /**
     * Get the decorator string.
     *
     * @param req ServletRequest for the current page.
     * @return String representing the page decorator component.
     */
    public String getDecorator( ServletRequest req ) {
        return (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.decorator" );
    }

    /**
     * Set the spacekey string in the builder data store.
     *
     * @param req      ServletRequest for the current page.
     * @param spaceKey String key of the confluence space.
     */
    public void setSpaceKey( ServletRequest req, String spaceKey ) {
        // getPageContext uses this key as its second choice for finding the space, and
        // processContent uses it to pick action filters.
        BuilderUtils.setBuilderStringData( req, "zaldaria.builder.spacekey", spaceKey );
    }

    /**
     * Get the spacekey string.
     *
     * @param req ServletRequest for the current page.
     * @return String representing space key.
     */
    public String getSpaceKey( ServletRequest req ) {
        // Reads the same key as getSpacekey.
        return (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.spacekey" );
    }

    /**
     * Autowires this helper if needed and caches the action name and excerpt for the request.
     *
     * @param req ServletRequest for this request
     */
    public void preFetch( ServletRequest req ) {
        // A null renderer means the setters have not run, so the container injects all of them
        // now; the two calls below then warm the action-name and excerpt caches, and the excerpt
        // call also builds and caches the page context.
        if ( wikiStyleRenderer == null ) {
            ContainerManager.autowireComponent( this );
        }
        // cache the action name
        getActionName( req );
        // cache the excerpt
        getExcerpt( req );
    }

    /**
     * Renders all panels up front and then fills in any moved content.
     *
     * @param req ServletRequest for the current page.
     */
    public void preRender( ServletRequest req ) {
        // Force jit rendering
        getRenderedPanel( req, "flagLogic" );
        // Return values are discarded; each call only fills the panel's cache key, and hidden
        // panels or empty content cache nothing. flagLogic, rendered just above, is cached but
        // never passed to doPanelMoveTo.
        getRenderedPanel( req, "leftAdbar" );
        getRenderedPanel( req, "rightAdbar" );
        getRenderedPanel( req, "header" );
        getRenderedPanel( req, "menu" );
        getRenderedPanel( req, "navigation" );
        getRenderedPanel( req, "title" );
        getRenderedPanel( req, "leftSidebar" );
        getRenderedPanel( req, "rightSidebar" );
        getRenderedPanel( req, "footnotes" );
        getRenderedPanel( req, "footer" );
        // wiki-action is rendered here so its output is cached, but it is not among the panels
        // processed by doPanelMoveTo below.
        getRenderedPanel( req, "wiki-action" );
        // rendering has created list of targets in the builder data store. now we can fill them
        doPanelMoveTo( req, LEFT_ADBAR_PANEL );
        doPanelMoveTo( req, RIGHT_ADBAR_PANEL );
        doPanelMoveTo( req, HEADER_PANEL );
        doPanelMoveTo( req, MENU_PANEL );
        doPanelMoveTo( req, NAVIGATION_PANEL );
        doPanelMoveTo( req, TITLE_PANEL );
        doPanelMoveTo( req, LEFT_SIDEBAR_PANEL );
        doPanelMoveTo( req, RIGHT_SIDEBAR_PANEL );
        doPanelMoveTo( req, FOOTNOTES_PANEL );
        doPanelMoveTo( req, FOOTER_PANEL );
    }

    /**
     * Static and keyed on a RenderContext, so wiki code can force re-rendering. It removes the
     * eleven panel keys and the page title; the dashboard, wiki-action, page context and excerpt
     * stay cached.
     */
    public static void clearPanelCaches( RenderContext renderContext ) {
        BuilderUtils.removeBuilderData( renderContext, FLAG_LOGIC_PANEL );
        BuilderUtils.removeBuilderData( renderContext, LEFT_ADBAR_PANEL );
        BuilderUtils.removeBuilderData( renderContext, RIGHT_ADBAR_PANEL );
        BuilderUtils.removeBuilderData( renderContext, HEADER_PANEL );
        BuilderUtils.removeBuilderData( renderContext, MENU_PANEL );
        BuilderUtils.removeBuilderData( renderContext, NAVIGATION_PANEL );
        BuilderUtils.removeBuilderData( renderContext, TITLE_PANEL );
        BuilderUtils.removeBuilderData( renderContext, LEFT_SIDEBAR_PANEL );
        BuilderUtils.removeBuilderData( renderContext, RIGHT_SIDEBAR_PANEL );
        BuilderUtils.removeBuilderData( renderContext, FOOTNOTES_PANEL );
        BuilderUtils.removeBuilderData( renderContext, FOOTER_PANEL );
        BuilderUtils.removeBuilderData( renderContext, RENDERED_PAGE_TITLE );
    }

    /**
     * Get the 'flattened' layout associated with the current page rendering request.
     *
     * @param req ServletRequest for the current page.
     * @return the flattened latched layout.
     */
    public Layout getLayout( ServletRequest req ) {
        // Computed by the layout manager only on the first call per request; every later helper
        // call uses the same cached object.
        Layout layout = (Layout) BuilderUtils.getBuilderData( req, "zaldaria.builder.layout" );

        if ( layout == null ) {
            layout = getLayoutManager().getFlattenedLayout( req );
            BuilderUtils.setBuilderData( req, "zaldaria.builder.layout", layout );
        }

        return layout;
    }

    /**
     * Gets the requested content panel from the current layout in wiki rendered html form
     * It will use the cached value if it exists.
     *
     * @param req       the servlet request for this request
     * @param panelName the panel name required
     * @return a html string containing the rendered panel or empty string if not found
     */
    public String getRenderedPanel( ServletRequest req, String panelName ) {
        // The name is matched case-insensitively and rewritten to its canonical spelling, so
        // "LEFTADBAR" becomes "leftAdbar". That spelling goes into the PANEL_ID param and into the
        // page-title check.
        Layout layout = getLayout( req );
        boolean visible = false;
        String panelId = null;
        String content = null;
        Integer renderMode = null;

        if ( "leftAdbar".equalsIgnoreCase( panelName ) ) {
            panelName = "leftAdbar";
            panelId = LEFT_ADBAR_PANEL;
            visible = layout.getLeftAdbar().getVisible();
            content = layout.getLeftAdbar().getContent();
            renderMode = layout.getLeftAdbar().getRenderMode();
        }
        else if ( "rightAdbar".equalsIgnoreCase( panelName ) ) {
            panelName = "rightAdbar";
            panelId = RIGHT_ADBAR_PANEL;
            visible = layout.getRightAdbar().getVisible();
            content = layout.getRightAdbar().getContent();
            renderMode = layout.getRightAdbar().getRenderMode();
        }
        else if ( "header".equalsIgnoreCase( panelName ) ) {
            panelName = "header";
            panelId = HEADER_PANEL;
            visible = layout.getHeader().getVisible();
            content = layout.getHeader().getContent();
            renderMode = layout.getHeader().getRenderMode();
        }
        else if ( "menu".equalsIgnoreCase( panelName ) ) {
            panelName = "menu";
            panelId = MENU_PANEL;
            visible = layout.getMenu().getVisible();
            content = layout.getMenu().getContent();
            renderMode = layout.getMenu().getRenderMode();
        }
        else if ( "navigation".equalsIgnoreCase( panelName ) ) {
            panelName = "navigation";
            panelId = NAVIGATION_PANEL;
            visible = layout.getNavigation().getVisible();
            content = layout.getNavigation().getContent();
            renderMode = layout.getNavigation().getRenderMode();
        }
        else if ( "title".equalsIgnoreCase( panelName ) ) {
            panelName = "title";
            panelId = TITLE_PANEL;
            visible = layout.getTitle().getVisible();
            content = layout.getTitle().getContent();
            renderMode = layout.getTitle().getRenderMode();
        }
        else if ( "leftSidebar".equalsIgnoreCase( panelName ) ) {
            panelName = "leftSidebar";
            panelId = LEFT_SIDEBAR_PANEL;
            visible = layout.getLeftSidebar().getVisible();
            content = layout.getLeftSidebar().getContent();
            renderMode = layout.getLeftSidebar().getRenderMode();
        }
        else if ( "rightSidebar".equalsIgnoreCase( panelName ) ) {
            panelName = "rightSidebar";
            panelId = RIGHT_SIDEBAR_PANEL;
            visible = layout.getRightSidebar().getVisible();
            content = layout.getRightSidebar().getContent();
            renderMode = layout.getRightSidebar().getRenderMode();
        }
        else if ( "footnotes".equalsIgnoreCase( panelName ) ) {
            panelName = "footnotes";
            panelId = FOOTNOTES_PANEL;
            visible = layout.getFootnotes().getVisible();
            content = layout.getFootnotes().getContent();
            renderMode = layout.getFootnotes().getRenderMode();
        }
        else if ( "footer".equalsIgnoreCase( panelName ) ) {
            panelName = "footer";
            panelId = FOOTER_PANEL;
            visible = layout.getFooter().getVisible();
            content = layout.getFooter().getContent();
            renderMode = layout.getFooter().getRenderMode();
        }
        else if ( "pagetitle".equalsIgnoreCase( panelName ) ) {
            panelName = "pagetitle";
            panelId = RENDERED_PAGE_TITLE;
            visible = true;
            content = layout.getPageTitle();
            renderMode = ContentPanelSettings.WIKI;
        }
        else if ( "wiki-action".equalsIgnoreCase( panelName ) ) {
            panelName = "wiki-action";
            panelId = RENDERED_WIKIACTION;
            visible = true;
            content = (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.wiki-action" );
            renderMode = ContentPanelSettings.WIKI;
        }
        else if ( "flagLogic".equalsIgnoreCase( panelName ) ) {
            panelName = "flagLogic";
            panelId = FLAG_LOGIC_PANEL;
            visible = true;
            content = "{import:@current::flaglogic.wiki}";
            renderMode = ContentPanelSettings.WIKI;
        }
        else if ( "dashboard".equalsIgnoreCase( panelName ) ) {
            panelName = "dashboard";
            panelId = RENDERED_DASHBOARD;
            visible = true;
            content = "{import:@current::dashboard.wiki}";
            renderMode = ContentPanelSettings.WIKI;
        }

        // An unknown panel name leaves panelId null, and a hidden panel sets visible false; both
        // return "" without caching.
        if ( panelId != null && visible ) {
            String output = (String) BuilderUtils.getBuilderData( req, panelId );

            // A cached value is returned as is. With no cache entry and empty content, output
            // stays null, so null is returned rather than "".
            if ( output == null && content != null && content.length() != 0 ) {
                log.debug( "rendering panel '" + panelId + "' from layout: " + layout.getLayoutId() );
                // VELOCIWIKI passes through both stages: Velocity runs first, and its output is
                // then rendered as wiki by the block below.
                if ( ContentPanelSettings.VELOCITY.equals( renderMode )
                        || ContentPanelSettings.VELOCIWIKI.equals( renderMode ) ) {
                    content = velocityRender( content );
                }

                if ( ContentPanelSettings.WIKI.equals( renderMode )
                        || ContentPanelSettings.VELOCIWIKI.equals( renderMode ) ) {
                    // All panels share the one cached context, so PANEL_ID is overwritten on each
                    // render and holds the panel being rendered at that moment.
                    PageContext pageContext = getPageContext( req );
                    // Add the panelId to the page context
                    pageContext.addParam( PANEL_ID, panelName );
                    content = wikiRender( content, RENDER_MODE, pageContext );
                }

                // page title does not allow custom html
                if ( "pagetitle".equalsIgnoreCase( panelName ) ) {
                    // Tags produced by the wiki renderer are stripped too, so the page title is
                    // plain text.
                    content = content.replaceAll( STRIP_TAGS, "" );
                }

                output = content;

                // Later calls, including those from templates after preRender, get this string;
                // doPanelMoveTo may replace it with the moved-content version.
                BuilderUtils.setBuilderData( req, panelId, output );
            }
            return output;
        }
        else {
            return "";
        }
    }

    private void doPanelMoveTo( ServletRequest req, String panelId ) {
        // Panels that were not rendered, or were hidden, have no cache entry and are skipped.
        String panelContent = (String) BuilderUtils.getBuilderData( req, panelId );
        if ( panelContent != null ) {
            BuilderUtils.removeBuilderData( req, panelId );
            BuilderUtils.setBuilderData( req, panelId, processMovedHtml( req, panelContent ) );
        }
    }

    /**
     * Blocks filtered actions for non-administrators, wraps the body in the layout's atb-content.wiki
     * resource if present and fills in any moved content.
     *
     * @param req  The current page request
     * @param body The contents of the body tag on the page currently being rendered
     * @return String with the processed body to apply
     */
    public String processContent( ServletRequest req, String body ) {
        // Built first, so both the filter response and the atb-content wrapper render against the
        // current page.
        PageContext pageContext = getPageContext( req );
        // Global administrators never hit action filters.
        if ( !builderPermissionManager.isConfluenceAdministrator( getRemoteUser() ) ) {
            // if not admin, check if we need to block this action
            String spaceKey = (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.spacekey" );
            // The stored space key may be null for pages outside a space; the manager's result for
            // that case decides which filters apply.
            List filters = filteredActionManager.getActionFilters( spaceKey );
            String actionname = getActionName( req );
            // Each filter is a regular expression that must match the whole action name, so
            // "edit.*" matches "editpage" but "edit" alone does not.
            if ( actionname != null && filters != null && filters.size() != 0 ) {
                Iterator iterator = filters.iterator();
                while ( iterator.hasNext() ) {
                    String filter = (String) iterator.next();
                    if ( actionname.matches( filter ) ) {
                        // The first match replaces the whole body with the rendered filter
                        // response, and no moved-content processing is applied to it.
                        return wikiRender( filteredActionManager.getFilterResponse( spaceKey ), RENDER_MODE, pageContext );
                    }
                }
            }
        }

        Layout layout = getLayout( req );
        String content = body.toString();
        // if the atb-content has been set, use it interpolated
        if ( layout.getResources() != null && layout.getResources().containsKey( "atb-content.wiki" ) ) {
            String atbContent = builderResourceManager.getTextResource( layout.getLayoutId(), "atb-content.wiki" );
            String renderedContent = wikiRender( atbContent, RENDER_MODE, pageContext );
            // A null result, for example when the resource text is null, leaves the body
            // unwrapped.
            if ( renderedContent != null ) {
                // A literal "$" or "\" in the body would be read by replaceAll as special in
                // the replacement, so each is escaped first. For example, a body of "cost $5"
                // becomes "cost \$5" and is inserted as "cost $5".
                String replacedContent = renderedContent.replaceAll( "%%CONTENT%%", Matcher.quoteReplacement( content ) );
                content = replacedContent;
            }
        }
        // Moved-content placeholders in the body, or in the atb-content wrapper, are filled in
        // last.
        return processMovedHtml( req, content );
    }

    private String processMovedHtml( ServletRequest req, String body ) {
        // process any moved html
        Map targets = (Map) BuilderUtils.getBuilderData( req, "com.zaldaria.confluence.builder.movetargets" );
        // With no targets registered, the body is returned unchanged.
        if ( targets != null && targets.size() > 0 ) {
            Map content = (Map) BuilderUtils.getBuilderData( req, "com.zaldaria.confluence.builder.movecontent" );
            if ( null == content ) {
                content = new HashMap();
            }

            Iterator iterator = targets.entrySet().iterator();
            while ( iterator.hasNext() ) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String value = "";
                // A target with no content still gets its placeholders replaced by "", so unfilled
                // targets disappear. For example, targets {T: [p1]} with empty content removes
                // every match of p1.
                if ( content.containsKey( entry.getKey() ) ) {
                    value = (String) content.get( entry.getKey() );
                    // cope with replacing $ in regex
                    value = Matcher.quoteReplacement( value );
                }
                // Each placeholder in the list is replaced everywhere in the body.
                List replacements = (List) entry.getValue();
                Iterator replacementIterator = replacements.iterator();
                while ( replacementIterator.hasNext() ) {
                    String replaceId = (String) replacementIterator.next();
                    // replaceAll treats each placeholder as a regular expression, so characters
                    // with regex meaning in it act as pattern syntax.
                    body = body.replaceAll( replaceId, value );
                }
            }
        }
        return body;
    }

    /**
     * Get the labels for the current page.
     *
     * @param req ServletRequest for the current page.
     * @return List of labels associated with the current confluence wiki page.
     */
    public List getLabels( ServletRequest req ) {
        // Returns null when no entity is found or its labels cannot be loaded lazily, for example
        // after the Hibernate session has closed.
        PageContext pageContext = getPageContext( req );

        if ( pageContext != null ) {
            ContentEntityObject ceo = pageContext.getEntity();

            if ( ceo != null ) {
                try {
                    return ceo.getLabelsForDisplay( getRemoteUser() );
                }
                catch ( LazyInitializationException e ) {
                    // ignore this
                }
            }
        }

        return null;
    }

    public String getCacheTags( ServletRequest req ) {
        String pragma = "no-cache";
        String expires = "-1";
        Layout layout = getLayout( req );

        if ( layout != null ) {
            if ( layout.getPragma() != null ) {
                pragma = layout.getPragma();
            }

            if ( !"no-cache".equalsIgnoreCase( pragma ) ) {
                Date expiry = new Date();
                // Widened to long before multiplying by 60000 ms, so large minute values do not
                // overflow int.
                expiry.setTime( expiry.getTime() + ( Integer.valueOf( layout.getExpires() ).longValue() * 60 * 1000 ) );
                StringBuffer expiryDate = new StringBuffer();

                // US locale and GMT give English day and month names in GMT, the date form used by
                // the HTTP Expires header.
                java.text.DateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy", Locale.US );
                dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                expiryDate.append( dateFormat.format( expiry ) );
                expiryDate.append( " " );

                java.text.DateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss", Locale.US );
                timeFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                expiryDate.append( timeFormat.format( expiry ) );
                expiryDate.append( " GMT" );
                expires = expiryDate.toString();
            }
        }

        StringBuffer output = new StringBuffer();
        output.append( "<META HTTP-EQUIV=\"Pragma\" CONTENT=\"" );
        output.append( pragma );
        output.append( "\">\n" );
        output.append( "<META HTTP-EQUIV=\"Cache-Control\" CONTENT=\"" );
        output.append( pragma );
        output.append( "\">\n" );
        output.append( "<META HTTP-EQUIV=\"Expires\" CONTENT=\"" );
        output.append( expires );
        output.append( "\">\n" );
        return output.toString();
    }

    public String getRobots( ServletRequest req ) {
        // A cached value is reused. When no directive applies, nothing is cached, so the lookup
        // runs again on each call and returns null.
        String robots = (String) BuilderUtils.getBuilderData( req, ROBOTS );
        if ( robots == null ) {
            String allowIndex = null;
            AbstractPage p = (AbstractPage) BuilderUtils.getBuilderData( req, "zaldaria.builder.sitemeshPage" );

            if ( p != null ) {
                allowIndex = p.getProperty( "page.allowindex" );
            }

            HashMap tags = new HashMap();

            // A sitemesh page property "page.allowindex" of "false" adds three lowercase
            // directives.
            if ( "false".equalsIgnoreCase( allowIndex ) ) {
                tags.put( "noindex", "noindex" );
                tags.put( "nofollow", "nofollow" );
                tags.put( "noarchive", "noarchive" );
            }

            Layout layout = getLayout( req );
            if ( layout != null ) {
                // Only an explicit false adds a directive; a null layout setting means it was not
                // set and adds nothing.
                if ( ( layout.getRobotsDirectory() != null ) && ( !layout.getRobotsDirectory() ) ) {
                    tags.put( "NOODP", "NOODP" );
                    tags.put( "NOYDIR", "NOYDIR" );
                }
                if ( ( layout.getRobotsIndex() != null ) && ( !layout.getRobotsIndex() ) ) {
                    tags.put( "NOINDEX", "NOINDEX" );
                }
                if ( ( layout.getRobotsFollow() != null ) && ( !layout.getRobotsFollow() ) ) {
                    tags.put( "NOFOLLOW", "NOFOLLOW" );
                }
                if ( ( layout.getRobotsArchive() != null ) && ( !layout.getRobotsArchive() ) ) {
                    tags.put( "NOARCHIVE", "NOARCHIVE" );
                }
                if ( ( layout.getRobotsSnippet() != null ) && ( !layout.getRobotsSnippet() ) ) {
                    tags.put( "NOSNIPPET", "NOSNIPPET" );
                }
            }

            // Keys come from a HashMap, so the order is unspecified, and lowercase and uppercase
            // forms of the same directive can both appear.
            if ( tags.size() != 0 ) {
                StringBuffer output = new StringBuffer();
                Iterator iterator = tags.keySet().iterator();
                while ( iterator.hasNext() ) {
                    if ( output.length() != 0 ) {
                        output.append( "," );
                    }
                    output.append( (String) iterator.next() );
                }
                robots = output.toString();
                BuilderUtils.setBuilderStringData( req, ROBOTS, robots );
            }
        }

        return robots;
    }

    public String getExcerpt( ServletRequest req ) {
        // The lookup runs once per request: an excerpt is found, HTML-encoded and cached, or an
        // empty string is cached.
        String excerpt = (String) BuilderUtils.getBuilderData( req, EXCERPT );

        if ( excerpt == null ) {
            PageContext pageContext = getPageContext( req );

            if ( pageContext != null ) {
                try {
                    ContentEntityObject ceo = pageContext.getEntity();

                    // Only page-type entities (com.atlassian.confluence.pages.AbstractPage) are
                    // checked; a space description context yields "".
                    if ( ceo != null && ceo instanceof com.atlassian.confluence.pages.AbstractPage ) {
                        // The content property, when set and non-empty, wins over the entity's own
                        // excerpt.
                        excerpt = contentPropertyManager.getTextProperty( ceo, EXCERPT_KEY );

                        if ( ceo != null && ( ( excerpt == null ) || ( excerpt.length() < 1 ) ) ) {
                            excerpt = ceo.getExcerpt();
                        }

                        if ( ( excerpt != null ) && ( excerpt.length() > 0 ) ) {
                            // HTML-encoded, so the excerpt can be placed into markup such as a
                            // meta description.
                            excerpt = GeneralUtil.htmlEncode( excerpt );
                        }
                    }
                }
                catch ( LazyInitializationException e ) {
                    // A lazy-loading failure is logged, and "" is then cached for the rest of the
                    // request.
                    log.warn( "Failed to get excerpt!" );
                }
            }

            if ( ( excerpt == null ) || ( excerpt.length() == 0 ) ) {
                excerpt = "";
            }

            BuilderUtils.setBuilderData( req, EXCERPT, excerpt );
        }

        return excerpt;
    }

    public Boolean getSidebarCollapse( ServletRequest req, String sidebar ) {
        // Builder data set for this sidebar name overrides the layout. Any name other than
        // "leftSidebar" (case-insensitive) reads the right sidebar, and a null result becomes
        // FALSE.
        Boolean collapsed = (Boolean) BuilderUtils.getBuilderData( req,
                "zaldaria.builder.sidebarCollapsed." + sidebar );
        if ( collapsed == null ) {
            Layout layout = getLayout( req );
            if ( "leftSidebar".equalsIgnoreCase( sidebar ) ) {
                collapsed = layout.getLeftSidebar().getCollapse();
            }
            else {
                collapsed = layout.getRightSidebar().getCollapse();
            }
        }
        if ( collapsed == null ) {
            return Boolean.FALSE;
        }
        else {
            return collapsed;
        }
    }

    public Boolean getForceSidebarCollapse( ServletRequest req, String sidebar ) {
        // Only builder data is consulted; it defaults to FALSE when not set for this sidebar.
        Boolean collapsed = (Boolean) BuilderUtils.getBuilderData( req,
                "zaldaria.builder.forceSidebarCollapsed." + sidebar );
        if ( collapsed == null ) {
            collapsed = Boolean.FALSE;
        }
        return collapsed;
    }

    public String getAuthor( ServletRequest req ) {
        PageContext pageContext = getPageContext( req );

        if ( pageContext != null ) {
            ContentEntityObject ceo = pageContext.getEntity();

            if ( ceo != null ) {
                // The creator's full name is used when the user exists; otherwise the raw creator
                // name is returned. Null means no entity was found.
                String username = ceo.getCreatorName();
                User user = userAccessor.getUser( username );
                if ( user != null ) {
                    return user.getFullName();
                }
                else {
                    return username;
                }
            }
        }
        return null;
    }

    public String getFavicon( ServletRequest req ) {
        Layout layout = getLayout( req );
        String url = null;
        if ( layout != null ) {
            String img = layout.getFavicon();
            // The layout's favicon value is turned into a URL by the layout manager; null is
            // returned when there is no layout.
            url = layoutManager.getImageURL( img );
        }
        return url;
    }

    public String getCurrentUrl( ServletRequest req ) {
        String currentUrl = null;
        // The sitemesh page property is preferred; otherwise the request URI is used, which
        // excludes the query string.
        AbstractPage p = (AbstractPage) BuilderUtils.getBuilderData( req, "zaldaria.builder.sitemeshPage" );

        if ( p != null ) {
            currentUrl = p.getProperty( "page.currentURL" );
        }

        if ( currentUrl == null ) {
            if ( req instanceof HttpServletRequest ) {
                currentUrl = ( (HttpServletRequest) req ).getRequestURI();
            }
        }
        return currentUrl;
    }


    public String getActionName( ServletRequest req ) {
        // Cached only when found, so URLs without ".action" are parsed again on each call.
        String actionName = (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.actionName" );

        if ( actionName == null ) {
            String currentUrl = getCurrentUrl( req );

            if ( currentUrl != null ) {
                // The name is the text between the last '/' and the first ".action";
                // "/wiki/pages/viewpage.action?pageId=1" gives "viewpage". With no slash,
                // lastIndexOf returns -1 and the whole prefix is used.
                int i = currentUrl.indexOf( ".action" );

                if ( i > -1 ) {
                    String part = currentUrl.substring( 0, i );
                    i = part.lastIndexOf( "/" );
                    actionName = part.substring( i + 1 );
                    BuilderUtils.setBuilderStringData( req, "zaldaria.builder.actionName", actionName );
                }
            }
        }

        return actionName;
    }

    public boolean isPluginAvailable( String pluginkey ) {
        // True only for plugins that are enabled, not merely installed.
        return pluginAccessor.isPluginEnabled( pluginkey );
    }

    public String getPluginInstallUrl( String pluginKey ) {
        // Without a current request the token is empty, leaving a bare "?" in the URL.
        HttpServletRequest req = ServletActionContext.getRequest();
        String token = "";
        if ( req != null ) {
            XsrfTokenGenerator tokenGenerator = new SimpleXsrfTokenGenerator();
            token = tokenGenerator.getXsrfTokenName() + "=" + tokenGenerator.generateToken( req );
        }
        // Order of preference is the universal plugin manager, then the repository client, then
        // the plugin admin page. With context path "/wiki" and key "k", the first gives
        // "/wiki/plugins/servlet/upm?name=token#install/k".
        if ( pluginAccessor.isPluginEnabled( "com.atlassian.upm.atlassian-universal-plugin-manager-plugin" ) ) {
            return bootstrapManager.getWebAppContextPath() + "/plugins/servlet/upm?" + token + "#install/" + pluginKey;
        }
        if ( pluginAccessor.isPluginEnabled( "confluence.repository.client" ) ) {
            return bootstrapManager.getWebAppContextPath() + "/admin/plugin-repository/plugins.action?" + token;
        }
        return bootstrapManager.getWebAppContextPath() + "/admin/plugins.action?" + token;
    }

    public String getVersion() {
        // Delegates to BuilderUtils.getVersion().
        return BuilderUtils.getVersion();
    }

    public boolean atLeastBuild( int targetBuild ) {
        // Delegates to BuilderUtils.atLeastBuild().
        return BuilderUtils.atLeastBuild( targetBuild );
    }

    public TreeMap getAccessKeys( ServletRequest req ) {
        // Null when no access keys were stored for this request.
        return (TreeMap) BuilderUtils.getBuilderData( req, "zaldaria.builder.accessKeys" );
    }

    public TreeMap getAccessLinks( ServletRequest req ) {
        // Null when no access links were stored for this request.
        return (TreeMap) BuilderUtils.getBuilderData( req, "zaldaria.builder.accessLinks" );
    }

    public String getOpenSearchTitle( ServletRequest req ) {
        Settings settings = settingsManager.getGlobalSettings();
        String siteTitle = settings.getSiteTitle();
        String key = (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.spacekey" );
        String title;

        // With no space key, the title names only the site; with site title "Wiki" and space title
        // "Docs", the result is "Search Docs on Wiki".
        if ( key == null || key.length() == 0 ) {
            title = "Search " + siteTitle;
        }
        else {
            Space space = spaceManager.getSpace( key );

            if ( space != null ) {
                SpaceDescription sd = space.getDescription();
                title = "Search " + sd.getDisplayTitle() + " on " + siteTitle;
            }
            else {
                // A key with no matching space still yields a title instead of failing.
                title = "Search unknown space on " + siteTitle;
            }
        }
        return title;
    }

    public String getBaseUrl() {
        Settings settings = settingsManager.getGlobalSettings();
        String baseUrl = settings.getBaseUrl();
        // A missing or empty base URL falls back to "/", so templates always get a usable prefix.
        if ( baseUrl == null || baseUrl.length() == 0 ) {
            baseUrl = "/";
        }

        return baseUrl;
    }

    public String getRssFeeds( ServletRequest req ) {
        // Each entry is a map of feed settings; with none, "" is returned, so templates can emit
        // the result unconditionally.
        ArrayList feeds = (ArrayList) BuilderUtils.getBuilderData( req, "zaldaria.builder.rssFeeds" );
        if ( ( feeds == null ) || ( feeds.size() == 0 ) ) {
            return "";
        }

        StringBuffer output = new StringBuffer();

        Iterator iterator = feeds.iterator();
        while ( iterator.hasNext() ) {
            HashMap feed = (HashMap) iterator.next();

            output.append( "<link rel=\"alternate\" type=\"application/rss+xml\"" );

            if ( feed.containsKey( "feedTitle" ) ) {
                output.append( " title=\"" );
                // The title is HTML-encoded for the attribute, while query values below are
                // URL-encoded.
                output.append( GeneralUtil.htmlEncode( (String) feed.get( "feedTitle" ) ) );
                output.append( "\"" );
            }

            output.append( " href=\"" );
            output.append( bootstrapManager.getWebAppContextPath() );
            output.append( "/plugins/builder/rss.action" );

            // Parameters are appended in a fixed order, the first after "?" and the rest after
            // "&". {space: "DOC", count: "10"} gives "rss.action?space=DOC&count=10", and a map
            // holding only other keys adds no query.
            if ( feed.size() != 0 ) {
                String queryChar = "?";

                if ( feed.containsKey( "space" ) ) {
                    output.append( queryChar );
                    output.append( "space=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "space" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "teams" ) ) {
                    output.append( queryChar );
                    output.append( "teams=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "teams" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "author" ) ) {
                    output.append( queryChar );
                    output.append( "author=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "author" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "sort" ) ) {
                    output.append( queryChar );
                    output.append( "sort=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "sort" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "reverse" ) ) {
                    output.append( queryChar );
                    output.append( "reverse=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "reverse" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "count" ) ) {
                    output.append( queryChar );
                    output.append( "count=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "count" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "start" ) ) {
                    output.append( queryChar );
                    output.append( "start=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "start" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "dateFormat" ) ) {
                    output.append( queryChar );
                    output.append( "dateFormat=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "dateFormat" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "none" ) ) {
                    output.append( queryChar );
                    output.append( "none=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "none" ) ) );
                    queryChar = "&";
                }

                if ( feed.containsKey( "feedTitle" ) ) {
                    output.append( queryChar );
                    output.append( "feedTitle=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "feedTitle" ) ) );
                    queryChar = "&";
                }

                // This is the last parameter, so queryChar needs no update.
                if ( feed.containsKey( "feedDesc" ) ) {
                    output.append( queryChar );
                    output.append( "feedDesc=" );
                    output.append( GeneralUtil.urlEncode( (String) feed.get( "feedDesc" ) ) );
                }

            }

            output.append( "\" />\n" );
        }

        return output.toString();
    }

    /**
     * Is the user a global administrator
     */
    public boolean isAdmin() {
        // Anonymous users are passed as null to the permission manager.
        return builderPermissionManager.isConfluenceAdministrator( getRemoteUser() );
    }

    /**
     * Is the user an administrator of the current space
     */
    public boolean isSpaceAdmin( ServletRequest req ) {
        String spacekey = getSpacekey( req );
        // False without a space key. A global administrator passes without a space lookup; the
        // space is looked up only for the ADMINISTER check.
        return spacekey != null && ( isAdmin() || permissionManager.hasPermission( getRemoteUser(), Permission.ADMINISTER, spaceManager.getSpace( spacekey ) ) );
    }

    /**
     * Get the current spacekey
     */
    public String getSpacekey( ServletRequest req ) {
        // Same key as getSpaceKey.
        return (String) BuilderUtils.getBuilderData( req, "zaldaria.builder.spacekey" );
    }

    /**
     * Get the custom html head content
     */
    public String getCustomHtmlHead( ServletRequest req ) {
        // Looked up by the current layout's id under a fixed key; the head, body and foot getters
        // differ only in that key.
        return layoutManager.getRecursedData( getLayout( req ).getLayoutId(), "zaldaria.builder.layoutManager.customHtmlHead" );
    }

    /**
     * Get the custom html body content
     */
    public String getCustomHtmlBody( ServletRequest req ) {
        return layoutManager.getRecursedData( getLayout( req ).getLayoutId(), "zaldaria.builder.layoutManager.customHtmlBody" );
    }

    /**
     * Get the custom html foot content
     */
    public String getCustomHtmlFoot( ServletRequest req ) {
        return layoutManager.getRecursedData( getLayout( req ).getLayoutId(), "zaldaria.builder.layoutManager.customHtmlFoot" );
    }

    /**
     * Get a set of classes that can be used in the body tag to describe the current state of the page.
     */
    public String getBodyClasses( ServletRequest req ) {
        // Each class starts with a space and values are inserted raw. Space key "DOC", mode
        // "view", no context, no decorator and action "viewpage" give " spacekey-DOC mode-view
        // nocontext nodecorator action-viewpage".
        StringBuffer output = new StringBuffer();
        if ( getSpaceKey( req ) != null ) {
            output.append( " spacekey-" );
            output.append( getSpaceKey( req ) );
        } else {
            output.append( " nospacekey" );
        }
        if ( getMode( req ) != null ) {
            output.append( " mode-" );
            output.append( getMode( req ) );
        } else {
            output.append( " nomode" );
        }
        if ( getContext( req ) != null ) {
            output.append( " context-" );
            output.append( getContext( req ) );
        } else {
            output.append( " nocontext" );
        }
        if ( getDecorator( req ) != null ) {
            output.append( " decorator-" );
            output.append( getDecorator( req ) );
        } else {
            output.append( " nodecorator" );
        }
        if ( getActionName( req ) != null ) {
            output.append( " action-" );
            output.append( getActionName( req ) );
        } else {
            output.append( " noaction" );
        }
        return output.toString();
    }

    public String getFlagClasses( ServletRequest req ) {
        // Sources are applied in order: user properties, then the HTTP session, then builder data.
        // Later sources can add or remove, so if the user's "beta" property is true but the
        // session holds FALSE, "flag-beta" is dropped.
        Set<String> flagClasses = new HashSet<String>();

        // check the user's properties
        PropertySet propertySet = getRemoteUser()!=null ? userAccessor.getPropertySet( getRemoteUser() ) : null;
        if (propertySet!=null) {
            // Only user properties stored as true add a class; false ones add nothing and remove
            // nothing.
            for ( String key : (Collection<String>)propertySet.getKeys( "zaldaria.builder.flags." ) ) {
                if (propertySet.getBoolean( key )) {
                    flagClasses.add( flagKeyToClass( key ) );
                }
            }
        }

        // go through HTTP session attributes
        HttpSession httpSession = BuilderUtils.getHttpSession( req );
        // A missing session skips this stage.
        if (httpSession!=null) {
            Enumeration<String> e = httpSession.getAttributeNames();
            while ( e.hasMoreElements() ) {
                String key = e.nextElement();
                if ( StringUtils.startsWith( key, "zaldaria.builder.flags." ) ) {
                    addOrRemoveFlagClass( flagClasses, key, httpSession.getAttribute( key ) );
                }
            }
        }

        // finally look at builder data
        Map builderData = BuilderUtils.getBuilderDataMap( req );
        // Request builder data is applied last, so it has the final say for this request.
        if (builderData!=null) {
            for ( Map.Entry<String,Object> entry : (Set<Map.Entry<String,Object>>) builderData.entrySet()) {
                if ( StringUtils.startsWith( entry.getKey(), "zaldaria.builder.flags." ) ) {
                    addOrRemoveFlagClass( flagClasses, entry.getKey(), entry.getValue() );
                }
            }
        }

        // Joined from a HashSet, so the order of classes is unspecified.
        return StringUtils.join( flagClasses, " ");
    }

    /**
     * For example, "zaldaria.builder.flags.beta" becomes "flag-beta".
     */
    private String flagKeyToClass( String key ) {
        // Callers pass only keys that start with the flags prefix, so the substring is never out
        // of range.
        return "flag-"+key.substring( "zaldaria.builder.flags.".length() );
    }

    private void addOrRemoveFlagClass( Set<String> flags, String key, Object value ) {
        // The comparison is by identity with the Boolean constants, so a value such as new
        // Boolean(true) or the string "true" leaves the set unchanged.
        if ( value == Boolean.TRUE ) {
            flags.add( flagKeyToClass( key ) );
        }
        else if ( value == Boolean.FALSE ) {
            flags.remove( flagKeyToClass( key ) );
        }
    }

    public String unescapeHtml( String str ) {
        // Turns HTML entities back into characters, so "&amp;" becomes "&".
        return StringEscapeUtils.unescapeHtml( str );
    }
}

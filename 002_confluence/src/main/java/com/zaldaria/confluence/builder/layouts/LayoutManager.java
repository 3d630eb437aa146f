package com.zaldaria.confluence.builder.layouts;

import com.zaldaria.confluence.builder.BestGuessReflectionConverter;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderTransaction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.model.ContentPanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.LayoutResource;
import com.zaldaria.confluence.builder.layouts.model.PanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.zaldaria.confluence.builder.layouts.model.SliderSettings;
import com.zaldaria.confluence.builder.layouts.model.SpaceDefault;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.zaldaria.confluence.builder.resources.CssCacheManager;
import com.zaldaria.confluence.cache.LocalCacheManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.core.Versioned;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.core.JVM;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides an abstracted interface to layout data.
 */
public class LayoutManager extends LocalCacheManager {

    private static final Logger log = Logger.getLogger(LayoutManager.class);
    /**
     * Every layout written through writeLayout is stamped with this version.
     */
    private static final int CURRENT_LAYOUT_VERSION = 1;
    /**
     * Each layout is stored under this prefix plus its upper-cased ID, e.g. NAMED_THEMES + "BLUE".
     */
    private static final String NAMED_THEMES = "com.zaldaria.confluence.builder.themes.named.";
    private static final String HIERARCHY = "com.zaldaria.confluence.builder.themes.hierarchy";
    private static final String SPACE_DEFAULTS = "com.zaldaria.confluence.builder.themes.spaceDefaults";
    public static final String DEFAULT_LAYOUT_ID = "DEFAULT";
    /**
     * Used as a layout ID, this resolves to a per-space layout named after the space key, created
     * on first use.
     */
    public static final String SPACEKEY_META_LAYOUT_ID = "@SPACEKEY@";
    public static final String GLOBAL_SPACE = "@GLOBAL@";
    public static final String GLOBAL_SPACE_TYPE = "@GLOBAL@SPACE@TYPE@";
    public static final String PERSONAL_SPACE_TYPE = "@PERSONAL@SPACE@TYPE@";
    private static final String REGEX_JS1 = "<script[^>]*>";
    private static final String REGEX_JS2 = "</script>";
    private TransactionTemplate transactionTemplate;
    private BandanaManager bandanaManager;
    private SpaceManager spaceManager;
    private XStream xStream = new XStream();
    private LinkResolver linkResolver;
    private BootstrapManager bootstrapManager;
    private WebResourceManager webResourceManager;
    private static final String SYNC_CACHE = "zaldaria.cache.syncCache.layouts";
    private static final String CACHEPREFIX = "zaldaria.builder.layoutManager";
    private static final String LAYOUT_CACHE = CACHEPREFIX + ".layoutCache";
    private static final String HIERARCHY_CACHE = CACHEPREFIX + ".hierarchyCache";
    private static final String SPACEDEFAULTS_CACHE = CACHEPREFIX + ".spaceDefaultsCache";
    private static final String FLATTENED_SETTINGS_CACHE = CACHEPREFIX + ".flattenedSettingsCache";
    private static final String PANEL_CSS_CACHE = CACHEPREFIX + ".panelCSSCache";
    public static final String CUSTOM_CSS_CACHE = CACHEPREFIX + ".customCSSCache";
    public static final String IE_CSS_CACHE = CACHEPREFIX + ".ieCSSCache";
    public static final String IMPORT_CSS_CACHE = CACHEPREFIX + ".importCSSCache";
    public static final String JS_CACHE = CACHEPREFIX + ".jsCache";
    public static final String HTML_HEAD_CACHE = CACHEPREFIX + ".customHtmlHead";
    public static final String HTML_BODY_CACHE = CACHEPREFIX + ".customHtmlBody";
    public static final String HTML_FOOT_CACHE = CACHEPREFIX + ".customHtmlFoot";
    private Layout defaultLayout;
    private String defaultDashboard;
    private BuilderPermissionManager builderPermissionManager;
    private PermissionManager permissionManager;

    public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
        this.builderResourceManager = builderResourceManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }

    public void setBandanaManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    private BandanaManager getBandanaManager() {
        // A manager that was not injected is fetched from the container on first use.
        if (bandanaManager == null) {
            bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
        }
        return bandanaManager;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Allow the component to expose its transaction template
     *
     * @return Transaction handler
     */
    public TransactionTemplate getTransactionTemplate() {
        return this.transactionTemplate;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setLinkResolver(LinkResolver linkResolver) {
        this.linkResolver = linkResolver;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    private User getRemoteUser() {
        return AuthenticatedUserThreadLocal.getUser();
    }

    @Override
    protected String getSyncCacheKey() {
        return SYNC_CACHE;
    }

    /**
     * Clears the cache of themes in this class as well as the CSS
     */
    @Override
    public void clearCaches() {
        log.info("Clearing caches");
        // The CSS cache manager is cleared before the local caches; the next getCache call
        // rebuilds each one through getDefaultCache.
        CssCacheManager.getInstance().clearCaches();
        super.clearCaches();
    }

    @Override
    protected Object getDefaultCache(String key) {
        log.info("Starting new local cache: " + key);
        if (LAYOUT_CACHE.equals(key)) {
            Layout defaultLayout = getDefaultLayout();
            // The built-in default is written to storage every time the layout cache starts, e.g.
            // after each clearCaches, so the stored DEFAULT always matches getDefaultLayout. The
            // call below also stores the hierarchy map, so each restart costs two writes.
            write(NAMED_THEMES + defaultLayout.getLayoutId(), defaultLayout);
            maintainHierarchy(defaultLayout.getLayoutId(), defaultLayout.getParentId(), null);
            //Return the default layout to initialise cache
            Map cache = new ConcurrentHashMap();
            // Seeding the cache means DEFAULT is always served from memory and never read back
            // from storage.
            cache.put(defaultLayout.getLayoutId(), defaultLayout);
            return cache;
        } else if (HIERARCHY_CACHE.equals(key)) {
            Map hierarchy = loadTreeMap(HIERARCHY);
            // An empty or unreadable hierarchy still starts with a DEFAULT root and no children,
            // so hierarchy.get(DEFAULT_LAYOUT_ID) is non-null on a fresh map.
            if (hierarchy.size() == 0) {
                hierarchy.put(DEFAULT_LAYOUT_ID, new TreeSet());
            }
            return hierarchy;
        } else if (SPACEDEFAULTS_CACHE.equals(key)) {
            return loadTreeMap(SPACE_DEFAULTS);
        } else {
            // All other caches, such as flattened settings, panel CSS and each custom CSS, JS or
            // HTML type, start empty and fill on demand.
            return new ConcurrentHashMap();
        }
    }

    /**
     * Retrieve a tree map from storage
     *
     * @param key Key to load from
     * @return Deserialised map, if not found, blank map
     */
    private Map loadTreeMap(String key) {
        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), key);
        log.debug("Loading data from key: " + key + " user: " + getRemoteUser());
        Map map = new ConcurrentHashMap();
        // Only an XML string is read. A missing value, any other type, a conversion failure or a
        // root that is not a TreeMap all give an empty map.
        if (data instanceof String) {
            Object deserialisedData = null;
            try {
                deserialisedData = xStream.fromXML((String) data);
            } catch (ConversionException e) {
                log.error("Failed to deserialise treeMap: " + key);
            }
            if (deserialisedData instanceof TreeMap) {
                map.putAll((TreeMap) deserialisedData);
            }
        }
        return map;
    }

    /**
     * Writes a piece of data to storage
     *
     * @param key  Key to write to
     * @param data Data object that must be convertable by Xstream
     */
    private void write(String key, Object data) {
        log.debug("Writing data to key: " + key + " user: " + getRemoteUser());
        // loadTreeMap only accepts a stored TreeMap, so cached concurrent maps are copied into one
        // before writing. This also stores the keys in sorted order. Other maps, such as the
        // TreeMap from rebuildSpaceDefaults, are written as they are.
        if (data instanceof ConcurrentHashMap) {
            TreeMap map = new TreeMap();
            map.putAll((ConcurrentHashMap) data);
            data = map;
        }
        // A null data value is passed on unchanged; deleteLayout relies on this to clear a
        // layout's key.
        this.getTransactionTemplate().execute(new BuilderTransaction(null, key, data, getBandanaManager(), xStream));
    }

    /**
     * Maintains the hierarchy of themes by adding the layoutId to the parentId's list of children. <br /> This needs to be
     * called whenever storing or removing a theme
     *
     * @param layoutId    Theme to add
     * @param parentId    Parent of the theme to add
     * @param oldParentId Parent ID to remove, if changing the parent ID of an existing theme, otherwise null
     */
    private void maintainHierarchy(String layoutId, String parentId, String oldParentId) {
        // The cached hierarchy map is changed in place and then stored whole. The removal runs
        // before the addition, so when oldParentId equals parentId the child ends up present; the
        // reverse order would drop it. Each child set is locked on its own because the concurrent
        // map does not guard the TreeSet values.
        Map hierarchy = (Map) getCache(HIERARCHY_CACHE);
        //Removing themeId from old parents children
        if (oldParentId != null) {
            Set children = null;
            if (hierarchy.containsKey(oldParentId)) {
                children = (Set) hierarchy.get(oldParentId);
            }
            if (children == null) {
                children = new TreeSet();
            }
            synchronized (children) {
                children.remove(layoutId);
            }
            // The entry is put back even when the set is new or now empty, so a parent key stays
            // in the hierarchy after its last child is removed.
            hierarchy.put(oldParentId, children);
        }
        if (parentId != null) {
            Set children = null;
            if (hierarchy.containsKey(parentId)) {
                children = (Set) hierarchy.get(parentId);
            }
            if (children == null) {
                children = new TreeSet();
            }
            synchronized (children) {
                children.add(layoutId);
            }
            hierarchy.put(parentId, children);
        }
        write(HIERARCHY, hierarchy);
    }

    /**
     * Write layout to the bandana and update hierarchy
     */
    private void writeLayout(Layout layout) {
        log.debug("Writing layout: " + layout.getLayoutId() + " user: " + getRemoteUser());
        // IDs are upper-cased before every lookup and write, so "blue" and "BLUE" share the
        // storage key NAMED_THEMES + "BLUE".
        layout.setLayoutId(layout.getLayoutId().toUpperCase());
        String oldParentId = null;
        // The parent is read from the stored copy before the write, so maintainHierarchy can
        // detach a reparented layout from its previous parent.
        if (getLayout(layout.getLayoutId()) != null) {
            oldParentId = getLayout(layout.getLayoutId()).getParentId();
        }
        // DEFAULT keeps the fixed timestamp set in getDefaultLayout. Any other layout is stamped
        // with the save time in milliseconds, which getFlattenedLayout passes on to its
        // descendants.
        if (!DEFAULT_LAYOUT_ID.equalsIgnoreCase(layout.getLayoutId())) {
            layout.setUpdated(new Date().getTime());
        }
        layout.setVersion(CURRENT_LAYOUT_VERSION);
        write(NAMED_THEMES + layout.getLayoutId(), layout);
        // All caches are cleared afterwards because one layout's change alters the flattened
        // settings, CSS and merged data of every descendant.
        maintainHierarchy(layout.getLayoutId(), layout.getParentId(), oldParentId);
        //Clear the caches as a layout has been updated
        clearCaches();
    }

    /**
     * List all layouts in the system available to the current user.
     *
     * @return HashMap containing layout ID's as keys and human-readable names as values.
     */
    public HashMap getLayoutNames() {
        return getLayoutNames(getRemoteUser());
    }

    /**
     * List all layouts in the system available to the given user.
     *
     * @param user User to list the layouts for.
     * @return HashMap containing layout ID's as keys and human-readable names as values.
     */
    public HashMap getLayoutNames(User user) {
        HashMap layoutMap = new HashMap();
        Map hier = getHierarchy();
        //Collect the layout IDs
        Iterator keys = hier.keySet().iterator();
        // A leaf only appears as a child, and a parent key may have no stored layout, so both
        // levels are collected. Names are looked up only after the view check.
        while (keys.hasNext()) {
            String key = (String) keys.next();
            layoutMap.put(key, key);
            Set children = (Set) hier.get(key);
            Iterator childKeys = children.iterator();
            while (childKeys.hasNext()) {
                String child = (String) childKeys.next();
                layoutMap.put(child, child);
            }
        }
        //Remove any layouts the user doesn't have permission to view
        HashMap viewable = new HashMap();
        BuilderPermissionManager bpm = this.builderPermissionManager;
        for (Iterator iter = layoutMap.keySet().iterator(); iter.hasNext();) {
            String layoutId = (String) iter.next();
            if (bpm.hasLayoutPermission(user, "viewPermission", layoutId, null)) {
                //get the name for the layout
                Layout layout = getLayout(layoutId);
                //add to the return map if the name exists
                if (layout != null && layout.getName() != null) {
                    // Layouts with no stored copy or no name are left out even when viewable.
                    viewable.put(layoutId, layout.getName());
                }
            }
        }
        //Return map of layout keys and their human-readable names.
        return viewable;
    }

    /**
     * Delete a selected layout
     *
     * @param layoutId The ID of the layout to be deleted
     * @param spaceKey SpaceKey to check permissions against, may be null
     * @throws BuilderException Permission error
     */
    public void deleteLayout(String layoutId, String spaceKey) throws BuilderException {
        // The ID is upper-cased before the permission check, so the check, the lookup and the
        // storage key all use one form. An ID with no stored layout passes silently once the
        // permission check succeeds.
        log.debug("Deleting layout: " + layoutId + " user: " + getRemoteUser());
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        //Check for Builder permissions, reject the request if they fail.
        if (!(builderPermissionManager.hasLayoutPermission(getRemoteUser(), "editPermission", layoutId, spaceKey))) {
            throw new BuilderException("Insufficient priveledges");
        }
        //Get the deleted layout.
        Layout layout = getLayout(layoutId);
        //Check that the layout exists.
        if (layout != null) {
            //Update hierarchy map when deleting children
            maintainHierarchy(layoutId, null, layout.getParentId());
            //Delete the layout.
            write(NAMED_THEMES + layout.getLayoutId(), null);
            //Clear caches
            clearCaches();
        }
    }

    /**
     * Each layout xml doc contains the entire theme definition.
     *
     * @param layoutId The ID of the layout to get.
     * @return Layout containing the stored layout settings, not yet overlaid with its parents, or null if not found.
     */
    public Layout getLayout(String layoutId) {
        //The space key meta layout ID never refers to a stored layout.
        if (SPACEKEY_META_LAYOUT_ID.equalsIgnoreCase(layoutId)) {
            // The space key meta ID is never looked up in storage or the cache.
            return null;
        }
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        Layout layout;
        Map layoutCache = (Map) getCache(LAYOUT_CACHE);
        layout = (Layout) layoutCache.get(layoutId);
        if (layout != null) {
            // The cached object is shared, so callers always get a duplicate. They may change the
            // ID, timestamp or version, as writeLayout does, without altering the cache.
            return layout.duplicate();
        }

        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), NAMED_THEMES + layoutId);
        if (data instanceof String) {
            Object deserialisedData = null;
            try {
                deserialisedData = xStream.fromXML((String) data);
            } catch (ConversionException e) {
                log.warn("Failed to deserialise layout: " + layoutId);
            }
            if (deserialisedData instanceof Layout) {
                layout = (Layout) deserialisedData;
                // A miss that reads from storage is cached. A layout that is missing or unreadable
                // is not cached, so each call for it reads storage again.
                layoutCache.put(layout.getLayoutId(), layout);
                return layout.duplicate();
            }
        }
        // Null covers a missing key, a value that is not a string, a deserialisation failure and a
        // root that is not a Layout.
        log.warn("Failed to locate layout: " + layoutId);
        return null;
    }

    //Returns a flattened layout objects, constructed from ancestral layouts
    /*
    The following code creates flattened versions of the layout.
    This is created by iterating down the parent chain until we encounter a null parentID which represents the default layout.
    */
    public Layout getFlattenedLayout(String layoutId) {
        //If no layoutId is passed to us, then return null.
        if (layoutId == null) {
            return null;
        }
        layoutId = layoutId.toUpperCase();

        Layout layout;
        Map flattenedSettingsCache = (Map) getCache(FLATTENED_SETTINGS_CACHE);

        layout = (Layout) flattenedSettingsCache.get(layoutId);
        if (layout != null) {
            return layout.duplicate();
        }

        // The recursion ends at a layout whose parent is null, as DEFAULT's is. The parent chain
        // must reach such a layout, since each step recurses once more.
        layout = getLayout(layoutId);
        //Check that we are returning a layout
        if (layout != null) {
            // Starts from the identity fields only. The parent is overlaid first and this layout
            // last, so values set on this layout win over inherited ones.
            Layout flattenedLayout = new Layout(layout.getLayoutId(), layout.getParentId(), layout.getName(), layout.getDescription());
            //ensure that the updated field is mirrored from the leaf node
            flattenedLayout.setUpdated(layout.getUpdated());

            //if the parent is not null, then lets get the flattened parent.
            if (layout.getParentId() != null) {
                // Flattened results are cached per ID, so sibling layouts share one flattening of
                // their common parent.
                Layout parent = getFlattenedLayout(layout.getParentId());
                if (parent != null) {
                    //take the parent's settings, and its updated time if it is newer
                    flattenedLayout.overlay(parent);
                    // The flattened timestamp is the newest in the chain. For example, a child
                    // updated at 1000 with a parent at 2000 reports 2000, so a change to any
                    // ancestor makes descendants look newer.
                    if (parent.getUpdated() > flattenedLayout.getUpdated()) {
                        flattenedLayout.setUpdated(parent.getUpdated());
                    }
                }
            }
            //Overlay the current layout on top of the parent settings.
            flattenedLayout.overlay(layout);

            // Custom CSS, JS and HTML are taken from this layout only,
            // parent data is merged separately in recurseData
            flattenedLayout.setCustomCSS(layout.getCustomCSS());
            // If these were not reset, overlay would have copied a parent's text into the child.
            // recurseData would then output that text twice when merging: once from the child's
            // flattened copy and once from the parent's.
            flattenedLayout.setIeCSS(layout.getIeCSS());
            flattenedLayout.setImportCSS(layout.getImportCSS());
            flattenedLayout.setJs(layout.getJs());
            flattenedLayout.setCustomHtmlHead(layout.getCustomHtmlHead());
            flattenedLayout.setCustomHtmlBody(layout.getCustomHtmlBody());
            flattenedLayout.setCustomHtmlFoot(layout.getCustomHtmlFoot());

            // The cache keeps its own instance, and callers only ever get duplicates of it.
            flattenedSettingsCache.put(layoutId, flattenedLayout);
            return flattenedLayout.duplicate();
        } else {
            return null;
        }
    }

    /*
    This function, given a render context we'll return a flattened layout object.
    Where possible it will use the spacekey that is stored in the render context.
    To avoid complexities, and to keep things internal only, the spacekey is stored in the render context using a special tag.
    If that spacekey is missing, then we try to construct it based on the context.
    */
    public Layout getFlattenedLayout(RenderContext renderContext) {
        //Get the spacekey from the render context where possible.
        String spacekey = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.spacekey");
        if (spacekey == null) {
            //Lets grab it from the page
            if (renderContext instanceof PageContext) {
                ContentEntityObject ceo = ((PageContext) renderContext).getEntity();
                if (ceo instanceof SpaceContentEntityObject) {
                    spacekey = ((SpaceContentEntityObject) ceo).getSpaceKey();
                    // When this content object carries no space key, the latest version's key is
                    // tried.
                    if (spacekey == null) {
                        //Lets try the latest version
                        Versioned latestCeo = ceo.getLatestVersion();
                        if (latestCeo instanceof SpaceContentEntityObject) {
                            spacekey = ((SpaceContentEntityObject) latestCeo).getSpaceKey();
                        }
                    }
                    // The result, which may still be null, is stored under the same key for later
                    // calls on this context.
                    BuilderUtils.setBuilderStringData(renderContext, "zaldaria.builder.spacekey", spacekey);
                }
            }
        }
        //Resolve the layout from the request.
        return getFlattenedLayout(BuilderUtils.getRequest(renderContext));
    }

    /**
     * Returns the flattened layout assigned to the request, falling back to the default layout.
     *
     * @param req ServletRequest
     * @return Layout
     */
    public Layout getFlattenedLayout(ServletRequest req) {
        //Get the layoutId from the request
        Layout layout = getFlattenedLayout(getLayoutId(req));
        // This is reached when the request is null or the resolved ID has no stored layout. The
        // result is a fresh copy of the built-in default.
        if (layout == null) {
            log.info("Unable to locate layout for request, falling back to DEFAULT layout");
            layout = getDefaultLayout();
        }
        return layout;
    }

    /**
     * Fetch the requested (as opposed to the assigned) layout Id from this request
     *
     * @param req ServletRequest
     * @return String
     */
    private String getRequestLayoutId(ServletRequest req) {
        // Parameter names are tried in this order and the first one present wins.
        String layoutId = req.getParameter("layoutId");
        if (layoutId == null) {
            layoutId = req.getParameter("layoutid");
            if (layoutId == null) {
                layoutId = req.getParameter("layout");
            }
        }
        return layoutId;
    }

    /**
     * Fetch the assigned layout Id for this request
     *
     * @param req ServletRequest
     * @return String
     */
    private String getLayoutId(ServletRequest req) {
        //Firstly check that we've actually got a request that we can process.
        if (req == null) {
            return null;
        }
        //If we have a request to clear the layout latch,
        if ("false".equalsIgnoreCase(req.getParameter("latch"))) {
            //Remove, if the latch param is present it takes precedence over all other requests
            BuilderUtils.removeFromHttpSession(req, "zaldaria.builder.layoutId");
        }
        //Get the space specific layout ID
        String spacekey = (String) BuilderUtils.getBuilderData(req, "zaldaria.builder.spacekey");
        // Resolved before the request ID because it serves both as the last fallback and as the
        // base for the switchable check. With preventDefault false this is never null, and for
        // @SPACEKEY@ it may create the space layout as a side effect.
        String spaceLayoutId = getSpaceLayoutId(spacekey, false); //false, so will return the default theme if the spacelayoutId == null
        //Get the currently requested layoutId
        //1.First check for the request layoutId parameter
        String layoutId = getRequestLayoutId(req);
        //If the request layoutId is null, get the layoutId from the builderData store or the Session
        if (layoutId == null) {
            //2.No Request layoutId, so check the request store
            layoutId = (String) BuilderUtils.getBuilderData(req, "zaldaria.builder.layoutId");
            if (layoutId == null) {
                //3.No Request store layoutId, so check the Session
                layoutId = (String) BuilderUtils.getFromHttpSession(req, "zaldaria.builder.layoutId");
                // The session is read after any latch=false removal above, so clearing the latch
                // takes effect on this same request.
                if (layoutId == null) {
                    //4.No Session layoutId, so lets work out what the space layoutId should be
                    layoutId = spaceLayoutId;
                }
            }
        }
        /* Check if we can use the layoutId specified in the request
         * 1. Get the space layout
         * 2. Are there any switchable layouts set, if not set, allow anything
         * 3. If the layoutId is not in the list, revert back to the space assigned layout
         */
        Layout spaceLayout = getFlattenedLayout(spaceLayoutId);
        // A null or empty switchable list allows any layout ID. Otherwise an ID not in the list
        // reverts to the space layout, e.g. list [A, B] with request C gives the space layout.
        // contains is an exact, case-sensitive match, and the request value has not been
        // upper-cased at this point.
        if (spaceLayout != null && spaceLayout.getSwitchableLayouts() != null && spaceLayout.getSwitchableLayouts().size() != 0) {
            if (!spaceLayout.getSwitchableLayouts().contains(layoutId)) {
                layoutId = spaceLayoutId;
            }
        }
        // Here we have some sort of layoutId, either from the request, the request store, the session or the space layout
        // So lets set it in the request store
        if (layoutId != null) {
            // Stored in the request so later lookups in the same request reuse it without reading
            // parameters again. A latch=true request stores this same ID, after the switchable
            // check, in the session.
            BuilderUtils.setBuilderStringData(req, "zaldaria.builder.layoutId", layoutId);
        }
        // Lastly check for requests to latch the layoutId into the session
        if ("true".equalsIgnoreCase(req.getParameter("latch"))) {
            // Latch: set the layoutId into the session
            BuilderUtils.putInHttpSession(req, "zaldaria.builder.layoutId", layoutId);
        }
        //Finally, check for printable layouts
        String decorator = req.getParameter("decorator");
        if ("printable".equalsIgnoreCase(decorator)) {
            // The printable ID comes from the flattened layout, so a printableLayout set on an
            // ancestor also applies. The printable ID itself is not checked against the switchable
            // list.
            Layout layout = getFlattenedLayout(layoutId);
            String printableLayout = layout != null ? layout.getPrintableLayout() : null;
            if (printableLayout != null && printableLayout.length() > 0) {
                layoutId = printableLayout;
                //We don't store any printable layouts in the BuilderData or the HttpSession,
                //as this may affect the next page the user visits afterwards
            }
        }
        if (layoutId == null) {
            layoutId = DEFAULT_LAYOUT_ID;
            log.info("Falling back to DEFAULT layout");
        }
        return layoutId;
    }

    private List<String> trimList(List list) {
        List<String> output = new ArrayList();
        if (list != null) {
            for (Object item : list) {
                String s = ((String) item).trim();
                if (!s.equals("")) {
                    // non-empty entries are stored in lowercase
                    output.add(s.toLowerCase());
                }
            }
        }
        return output;
    }

    /**
     * Save a layout, filling any unset settings from its flattened parent.
     *
     * @param layout   Sets layout settings.
     * @param spaceKey SpaceKey to check permissions against, may be null
     * @throws BuilderException Permission error
     */
    public void setLayout(Layout layout, String spaceKey) throws BuilderException {
        // The layout ID must be non-null. It is upper-cased before the DEFAULT test and the
        // permission check, so both use the stored form.
        layout.setLayoutId(layout.getLayoutId().toUpperCase());
        //Don't allow persistence of default theme
        if (DEFAULT_LAYOUT_ID.equalsIgnoreCase(layout.getLayoutId())) {
            // Saving DEFAULT returns silently, with no permission check and no exception.
            return;
        }
        if (!(builderPermissionManager.hasLayoutPermission(getRemoteUser(), "editPermission", layout.getLayoutId(), spaceKey))) {
            throw new BuilderException("Insufficient priveledges");
        }
        // Every stored layout other than DEFAULT gets a parent, so flattening always reaches
        // DEFAULT. This runs before the parent lookup below, which would return null for a null
        // parent.
        if (layout.getParentId() == null) {
            //Must never be null, if no parent specified, reparent to default layout
            layout.setParentId(DEFAULT_LAYOUT_ID);
        }
        //The parent must not be this layout or one of its descendants
        Set visitedIds = new TreeSet();
        String ancestorId = layout.getParentId();
        while (ancestorId != null && visitedIds.add(ancestorId.toUpperCase())) {
            if (ancestorId.equalsIgnoreCase(layout.getLayoutId())) {
                throw new BuilderException("Invalid parent layout");
            }
            Layout ancestor = getLayout(ancestorId);
            ancestorId = ancestor != null ? ancestor.getParentId() : null;
        }
        //Some of permissions may not have been set
        Permissions permissions = layout.getPermissions();
        if (permissions == null) {
            permissions = new Permissions();
        }
        //Trim and lowercase the permission entries
        permissions.setView(trimList(permissions.getView()));
        permissions.setEdit(trimList(permissions.getEdit()));
        permissions.setChild(trimList(permissions.getChild()));
        permissions.setEditpanel(trimList(permissions.getEditpanel()));
        //Strip out <script> tags from the JavaScript section to prevent nesting of <script> tags.
        String js = layout.getJs();
        if (js != null) {
            // Removes opening tags with any attributes, e.g. <script type="text/javascript">, and
            // the closing tags. The stored script is wrapped in its own tags when output.
            js = js.replaceAll(REGEX_JS1, "");
            js = js.replaceAll(REGEX_JS2, "");
            layout.setJs(js);
        }
        //Before we can write the layout, we need to amend any of the new/updated fields with the data from the parent.
        Layout parentSettings = getFlattenedLayout(layout.getParentId());
        // Values this layout leaves unset are filled from its parent's flattened settings as they
        // stand at save time, before the write.
        layout.underlay(parentSettings);
        writeLayout(layout);
    }

    /**
     * Retrieve layout hierarchy.
     *
     * @return Map
     */
    public Map getHierarchy() {
        return (Map) getCache(HIERARCHY_CACHE);
    }

    /**
     * Retrieve space defaults.
     *
     * @return SpaceDefault
     */
    public SpaceDefault getSpaceDefault(String spacekey) {
        return (SpaceDefault) ((Map) getCache(SPACEDEFAULTS_CACHE)).get(spacekey != null ? spacekey.toUpperCase() : null);
    }

    /**
     * GLOBAL maps to the global type and personal spaces to the personal type. Any other key,
     * including one with no matching space, maps to the global type.
     */
    private String getDefaultType(String spacekey) {
        String type = GLOBAL_SPACE_TYPE;
        if (!GLOBAL_SPACE.equalsIgnoreCase(spacekey)) {
            Space space = spaceManager.getSpace(spacekey);
            if (space != null && space.isPersonal()) {
                type = PERSONAL_SPACE_TYPE;
            }
        }
        return type;
    }

    /**
     * The key must be non-null. An entry whose layout is null or DEFAULT counts as unset, so the
     * lookup moves on to the parent space, once per space, so a loop of parent spaces ends.
     */
    private String getSpaceLayoutId(String spacekey) {
        return getSpaceLayoutId(spacekey, new TreeSet());
    }

    private String getSpaceLayoutId(String spacekey, Set visited) {
        //Lookup space specific layouts
        spacekey = spacekey.toUpperCase();
        String layoutId = null;
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        if (spaceDefaults.containsKey(spacekey)) {
            SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
            //If the theme attribute has a value, not the default type and not null, then we use it.
            if (spaceDefault != null && spaceDefault.getLayoutId() != null && !DEFAULT_LAYOUT_ID.equalsIgnoreCase(spaceDefault.getLayoutId())) {
                layoutId = spaceDefault.getLayoutId();
            }
        }
        //Check for 'inherited' layouts by walking up the parent space chain.
        if (layoutId == null && MetadataManager.getInstance().hasParentSpace(spacekey) && visited.add(spacekey)) {
            layoutId = getSpaceLayoutId(MetadataManager.getInstance().getParentSpacekey(spacekey), visited);
        }
        return layoutId;
    }

    /**
     * Returns the space specific layoutId, or the global/type default, or the global default.
     *
     * @param spacekey       Spacekey
     * @param preventDefault Will not return the default layout to prevent conflict, i.e. when setting a space layout
     * @return layoutID
     */
    public String getSpaceLayoutId(String spacekey, boolean preventDefault) {
        // Resolution order: the space's own entry, then its parent spaces, then the global or
        // personal type entry, then the global space's setting, then DEFAULT. With preventDefault
        // only the first two are tried, and an unset space still yields DEFAULT_LAYOUT_ID.
        if (spacekey == null) {
            spacekey = GLOBAL_SPACE;
        }
        spacekey = spacekey.toUpperCase();
        String layoutId = getSpaceLayoutId(spacekey);
        //Check for global
        if (!preventDefault && (layoutId == null)) {
            Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
            SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(getDefaultType(spacekey));
            //If the theme attribute has a value, not the default type and not null, then we use it.
            if (spaceDefault != null && spaceDefault.getLayoutId() != null && !DEFAULT_LAYOUT_ID.equalsIgnoreCase(spaceDefault.getLayoutId())) {
                layoutId = spaceDefault.getLayoutId();
            }
            //Check for the global default
            if (layoutId == null && !GLOBAL_SPACE.equalsIgnoreCase(spacekey)) {
                // The nested call for GLOBAL turns a global @SPACEKEY@ setting into DEFAULT (see
                // below). A space that falls through to the global entry therefore gets DEFAULT,
                // not its own space layout. A type entry of @SPACEKEY@ read above still gives each
                // space its own layout.
                layoutId = getSpaceLayoutId(GLOBAL_SPACE, false); //only when not already looking up the global space, to prevent cycling
            }
        }
        if (layoutId == null) {
            layoutId = DEFAULT_LAYOUT_ID;
        }
        //The space key meta layout gives each space its own layout
        if (SPACEKEY_META_LAYOUT_ID.equalsIgnoreCase(layoutId)) {
            if (GLOBAL_SPACE.equalsIgnoreCase(spacekey)) { //if the space layoutID = spacekey tag and a global space has been requested, just return default.
                // The global space has no single space to name a layout after.
                return DEFAULT_LAYOUT_ID;
            } else if (GLOBAL_SPACE_TYPE.equalsIgnoreCase(spacekey) || PERSONAL_SPACE_TYPE.equalsIgnoreCase(spacekey)) {
                //Do Nothing, just return the layoutid SPACEKEY_META_LAYOUT_ID @SPACEKEY@
            } else {
                //Here the spacekey is specific to a single space
                layoutId = spacekey;//The layoutid is set to the spacekey
                // Resolving @SPACEKEY@ for a real space creates and stores a layout named after
                // the space on first use, e.g. "DOCS" with parent DEFAULT. This read therefore
                // writes through writeLayout, which also clears every cache. No edit-permission
                // check applies here, and each permission list holds only this space's admin
                // token.
                Layout layout = getLayout(layoutId);
                if (layout == null) {
                    //Create the space layout, restricted to the space admins
                    layout = new Layout(layoutId, DEFAULT_LAYOUT_ID, "Space Layout: " + spacekey, "Space layout");
                    Permissions perms = layout.getPermissions();
                    //Set the view permission
                    List<String> spaceadmins = new ArrayList<String>();
                    spaceadmins.add("@spaceadmin-" + spacekey.toLowerCase());
                    perms.setView(spaceadmins);
                    //Set the edit permission
                    spaceadmins = new ArrayList<String>();
                    spaceadmins.add("@spaceadmin-" + spacekey.toLowerCase());
                    perms.setEdit(spaceadmins);
                    //Set the child permission
                    spaceadmins = new ArrayList<String>();
                    spaceadmins.add("@spaceadmin-" + spacekey.toLowerCase());
                    perms.setChild(spaceadmins);
                    //Set the edit panel permission
                    spaceadmins = new ArrayList<String>();
                    spaceadmins.add("@spaceadmin-" + spacekey.toLowerCase());
                    perms.setEditpanel(spaceadmins);
                    writeLayout(layout);
                }
            }
        }
        return layoutId;
    }

    /**
     * Sets the specified layout id as the layoutId for the specified space
     *
     * @param spacekey String
     * @param layoutId String
     * @throws BuilderException
     */
    public void setSpaceLayoutId(String spacekey, String layoutId) throws BuilderException {
        setSpaceLayoutId(spacekey, layoutId, getRemoteUser());
    }

    /**
     * If the layoutID is null, it means the current layoutId is removed, and any default space layoutId
     * is assigned in its place
     *
     * @param spacekey   Key of the Space
     * @param layoutId   If null, handled as per above statement
     * @param remoteUser Remote User
     * @throws BuilderException
     */
    public void setSpaceLayoutId(String spacekey, String layoutId, User remoteUser) throws BuilderException {
        // A null layoutId is stored as it is and counts as unset, so the space falls back to its
        // parents or defaults.
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        if (spacekey == null) {
            spacekey = GLOBAL_SPACE;
        }
        // The permission check uses the key as given. The special keys are matched ignoring case,
        // and a real space is looked up by its original spelling.
        checkSpacePermissions(spacekey, remoteUser); //throws a BuilderException when insufficient priveledges
        spacekey = spacekey.toUpperCase();
        //Lookup SpaceDefaults cache
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
        if (spaceDefault == null) {
            // A new entry starts unlocked, while an existing entry keeps its lock.
            spaceDefault = new SpaceDefault(layoutId, false);
        } else {
            spaceDefault.setLayoutId(layoutId);
        }
        //Add value to spacedefaults
        spaceDefaults.put(spacekey, spaceDefault);
        //Persist new SpaceDefaults map
        write(SPACE_DEFAULTS, spaceDefaults);
        clearCaches();
    }

    /**
     * Every key is checked before anything changes, so one failed permission leaves all entries
     * untouched. A false setLayoutId or setLocked keeps existing values, and new entries get a
     * null layout and no lock.
     */
    public void setSpaceLayoutBulkUpdate(Collection<String> spacekeys, boolean setLayoutId, String layoutId, boolean setLocked, boolean locked, User remoteUser) throws BuilderException {
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        //if permission error occurs, an exception will be thrown
        for (String spacekey : spacekeys) {
            checkSpacePermissions(spacekey, remoteUser);
        }
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        for (String spacekey : spacekeys) {
            spacekey = spacekey.toUpperCase();
            SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
            if (spaceDefault == null) {
                spaceDefault = new SpaceDefault(setLayoutId ? layoutId : null, setLocked ? locked : false);
            } else {
                if (setLayoutId) {
                    spaceDefault.setLayoutId(layoutId);
                }
                if (setLocked) {
                    spaceDefault.setLocked(locked);
                }
            }
            spaceDefaults.put(spacekey, spaceDefault);
        }
        //Persist new SpaceDefaults map
        write(SPACE_DEFAULTS, spaceDefaults);
        clearCaches();
    }

    /**
     * Checks the current permissions to see if the current user has a sufficient amount of permission to continue
     *
     * @param spacekey
     * @param remoteUser
     * @throws BuilderException Thrown if the remoteUser has insufficient permission to change the specified spaces layoutid
     */
    private void checkSpacePermissions(String spacekey, User remoteUser) throws BuilderException {
        // The global and type keys need a Confluence administrator. A real space needs ADMINISTER
        // on that space.
        if (!(GLOBAL_SPACE.equalsIgnoreCase(spacekey) || GLOBAL_SPACE_TYPE.equalsIgnoreCase(spacekey) || PERSONAL_SPACE_TYPE.equalsIgnoreCase(spacekey))) {
            Space space = spaceManager.getSpace(spacekey);
            if (!(permissionManager.hasPermission(remoteUser, Permission.ADMINISTER, space))) {
                throw new BuilderException("Insufficient priveledges");
            }
        } else {
            if (!(builderPermissionManager.isConfluenceAdministrator(remoteUser))) {
                throw new BuilderException("Insufficient priveledges");
            }
        }
    }

    /**
     * Gets the current lock value for the specified space, if spacekey is null, get layout lock for global.
     *
     * @param spacekey
     * @return true if the layout is locked, false if no lock is set.
     */
    public boolean getSpaceLayoutLock(String spacekey) {
        // A null or empty key means the global space. A space without its own entry falls back to
        // its type entry only; parent spaces and the global space are not consulted, unlike layout
        // resolution.
        if (spacekey == null || spacekey.length() == 0) {
            spacekey = GLOBAL_SPACE;
        }
        spacekey = spacekey.toUpperCase();
        //Lookup SpaceDefaults cache
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
        if (spaceDefault == null) {
            spaceDefault = (SpaceDefault) spaceDefaults.get(getDefaultType(spacekey));
        }
        return (spaceDefault != null) && spaceDefault.isLocked();
    }

    /**
     * Sets the current layout lock value for the specified space, if the spacekey is null, set for GLOBAL
     *
     * @param spacekey
     * @param locked
     * @throws BuilderException
     */
    public void setSpaceLayoutLock(String spacekey, boolean locked) throws BuilderException {
        setSpaceLayoutLock(spacekey, locked, getRemoteUser());
    }

    public void setSpaceLayoutLock(String spacekey, boolean locked, User remoteUser) throws BuilderException {
        if (spacekey == null) {
            spacekey = GLOBAL_SPACE;
        }
        checkSpacePermissions(spacekey, remoteUser); //throws a BuilderException when insufficient priveledges
        spacekey = spacekey.toUpperCase();
        //Lookup SpaceDefaults cache
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
        if (spaceDefault == null) {
            // A lock-only entry has a null layout, so the space's layout still comes from its
            // fallbacks.
            spaceDefault = new SpaceDefault(null, locked);
        } else {
            spaceDefault.setLocked(locked);
        }
        //Add value to spacedefaults
        spaceDefaults.put(spacekey, spaceDefault);
        //Persist new SpaceDefaults map
        write(SPACE_DEFAULTS, spaceDefaults);
        clearCaches();
    }

    private String buildPanelWidthCSS(PanelSettings settings) {
        StringBuffer output = new StringBuffer();
        if (settings.getWidth() != null) {
            // !important gives these declarations precedence over conflicting rules elsewhere.
            output.append("width:").append(settings.getWidth()).append(" !important;");
        }
        if (settings.getHeight() != null) {
            output.append("height:").append(settings.getHeight()).append(" !important;");
        }
        return output.toString();
    }

    private String buildPanelBackgroundCSS(PanelSettings settings) {
        StringBuffer output = new StringBuffer();
        if (settings.getBackgroundColor() != null) {
            output.append("background-color:").append(settings.getBackgroundColor()).append(";");
        }
        return output.toString();
    }

    /**
     * Get the correct image/img URL
     *
     * @param img Image URL to parse
     * @return URL for image, or null if img was empty
     */
    public String getImageURL(String img) {
        if (StringUtils.isEmpty(img)) {
            log.debug("getImageURL was passed an empty string");
            return null;
        }
        StringBuffer url = new StringBuffer();
        // The forms are tried in this order. "THEME::a.png" becomes the builder resource servlet
        // path for THEME/a.png. "SPACE:Page^a.png", with or without '!', goes through the link
        // resolver. Paths starting with / or \ and http(s) URLs pass through unchanged. "url(x)"
        // is unwrapped to x. Anything else, e.g. "@house", becomes the plugin icon
        // icons/house.png.
        if (img.matches("[^:]+::.+")) {
            url.append(bootstrapManager.getWebAppContextPath());
            url.append("/plugins/servlet/builder/resource/");
            String[] parts = img.split("::");
            url.append(parts[0]);
            url.append("/");
            url.append(parts[1]);
        } else if (img.matches("!?([^:]*:){0,1}[^\\^]+\\^.+")) {
            Link confLink = linkResolver.createLink(new PageContext(), img.replaceAll("!", ""));
            // Relative links get the web-app context path in front; absolute ones are used as
            // returned.
            if (confLink.isRelativeUrl()) {
                url.append(bootstrapManager.getWebAppContextPath());
                url.append(confLink.getUrl());
            } else {
                url.append(confLink.getUrl());
            }
        } else if (img.matches("([\\/\\\\][^\\/\\\\]*)+") || img.matches("https?:\\/\\/.*")) {
            url.append(img);
        } else if (img.matches("url\\([^)]+\\)")) {
            url.append(img.replaceAll("url\\(", "").replaceAll("\\)", ""));
        } else {
            //if the first character is an @ symbol, just cut it out
            if (img.indexOf("@") == 0) {
                img = img.substring(1);
            }
            url.append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/" + img + ".png"));
        }
        return url.toString();
    }

    /**
     * Get the correct image CSS format.
     *
     * @param img Image URL to parse
     * @return CSS format url(URL) or 'none' if img was empty.
     */
    public String getImageCSS(String img) {
        // An empty value gives the CSS keyword none. Any other value is wrapped, e.g. "/img/a.png"
        // gives "url(/img/a.png)".
        return (StringUtils.isEmpty(img)) ? "none" : "url(" + getImageURL(img) + ")";
    }

    /**
     * This is needed to work around the way XStream handles null's and the corresponding way that we get an 'EMPTY' value back instead of understanding it to mean null.
     *
     * @return false if the value is null or the string 'EMPTY'
     */
    private boolean notNull(Object o) {
        // The string "EMPTY" in any case counts as unset. Values that are not strings only need to
        // be non-null.
        if (o != null) {
            if (o instanceof String) {
                return !"EMPTY".equalsIgnoreCase((String) o);
            } else {
                return true;
            }
        }
        return false;
    }

    private String buildPanelCSS(PanelSettings settings) {
        StringBuffer output = new StringBuffer();

        if (notNull(settings.getBackgroundAttachment())) {
            output.append("background-attachment:").append(settings.getBackgroundAttachment()).append(";");
        }
        if (notNull(settings.getBackgroundImage())) {
            String url = getImageCSS(settings.getBackgroundImage());
            if (url != null) {
                output.append("background-image:").append(url).append(";");
            }
        }
        if (notNull(settings.getBackgroundPosition())) {
            output.append("background-position:").append(settings.getBackgroundPosition()).append(";");
        }
        if (notNull(settings.getBackgroundRepeat())) {
            output.append("background-repeat:").append(settings.getBackgroundRepeat()).append(";");
        }
        if (notNull(settings.getBorderStyle())) {
            output.append("border-style:").append(settings.getBorderStyle()).append(";");
        }
        if (notNull(settings.getBorderWidth())) {
            output.append("border-width:").append(settings.getBorderWidth()).append(";");
        }
        if (notNull(settings.getBorderColor())) {
            output.append("border-color:").append(settings.getBorderColor()).append(";");
        }
        if (notNull(settings.getPadding())) {
            output.append("padding:").append(settings.getPadding()).append(";");
        }
        if (notNull(settings.getMargin())) {
            output.append("margin:").append(settings.getMargin()).append(";");
        }
        if (notNull(settings.getOverflow())) {
            output.append("overflow:").append(settings.getOverflow()).append(";");
        }
        if (notNull(settings.getVerticalAlign())) {
            output.append("vertical-align:").append(settings.getVerticalAlign()).append(";");
        }
        if (notNull(settings.getTextAlign())) {
            output.append("text-align:").append(settings.getTextAlign()).append(";");
        }
        if (notNull(settings.getMaxWidth())) {
            output.append("max-width:").append(settings.getMaxWidth()).append(";");
        }
        if (notNull(settings.getMinWidth())) {
            output.append("min-width:").append(settings.getMinWidth()).append(";");
        }
        if (notNull(settings.getMaxHeight())) {
            output.append("max-height:").append(settings.getMaxHeight()).append(";");
        }
        if (notNull(settings.getMinHeight())) {
            output.append("min-height:").append(settings.getMinHeight()).append(";");
        }
        return output.toString();
    }

    private String buildTextCSS(PanelSettings settings) {
        StringBuffer output = new StringBuffer();
        if (notNull(settings.getFontFamily())) {
            output.append("font-family:").append(settings.getFontFamily()).append(";");
        }
        if (notNull(settings.getFontVariant())) {
            output.append("font-variant:").append(settings.getFontVariant()).append(";");
        }
        if (notNull(settings.getTextTransform())) {
            output.append("text-transform:").append(settings.getTextTransform()).append(";");
        }
        if (notNull(settings.getFontSize())) {
            output.append("font-size:").append(settings.getFontSize()).append(";");
        }
        if (notNull(settings.getFontWeight())) {
            output.append("font-weight:").append(settings.getFontWeight()).append(";");
        }
        if (notNull(settings.getLetterSpacing())) {
            output.append("letter-spacing:").append(settings.getLetterSpacing()).append(";");
        }
        if (notNull(settings.getWordSpacing())) {
            output.append("word-spacing:").append(settings.getWordSpacing()).append(";");
        }
        if (notNull(settings.getDirection())) {
            output.append("direction:").append(settings.getDirection()).append(";");
        }
        if (notNull(settings.getLineHeight())) {
            output.append("line-height:").append(settings.getLineHeight()).append(";");
        }
        if (notNull(settings.getWhiteSpace())) {
            output.append("white-space:").append(settings.getWhiteSpace()).append(";");
        }
        if (notNull(settings.getTextDecoration())) {
            output.append("text-decoration:").append(settings.getTextDecoration()).append(";");
        }
        if (notNull(settings.getFontStyle())) {
            output.append("font-style:").append(settings.getFontStyle()).append(";");
        }
        if (notNull(settings.getColor())) {
            output.append("color:").append(settings.getColor()).append(";");
        }
        return output.toString();
    }

    private String generatePanelStyles(String panelname, PanelSettings settings) {
        // Only content panels and sliders can be hidden. When their visible flag is FALSE, no rule
        // is produced at all, while a null flag still produces CSS.
        StringBuffer output = new StringBuffer();
        // Write style to css if visible setting isn't set to false
        if (!((settings instanceof ContentPanelSettings) && Boolean.FALSE.equals(((ContentPanelSettings) settings).getVisible()))
                && !((settings instanceof SliderSettings) && Boolean.FALSE.equals(((SliderSettings) settings).getVisible()))
        ) {
            String panelcss = buildPanelCSS(settings);
            // The page panel never gets width or height rules.
            String panelWidthCss = "page".equalsIgnoreCase(panelname) ? "" : buildPanelWidthCSS(settings);
            String panelBackgroundCss = buildPanelBackgroundCSS(settings);

            // additional css to add the content background to the title/content area
            if ("content".equalsIgnoreCase(panelname) && panelBackgroundCss.length() != 0) {
                // The content background is also applied to .atb-titlecontent, emitted just before
                // the .atb-content rule.
                output.append(".atb-titlecontent {")
                        .append(panelBackgroundCss)
                        .append("}\n");
            }

            // A rule is only written when at least one declaration exists. For example, a footer
            // with borderStyle outset and backgroundColor #EAEDE0 gives ".atb-footer
            // {border-style:outset;background-color:#EAEDE0;}".
            if ((panelcss + panelWidthCss + panelBackgroundCss).length() > 0) {
                output.append(".atb-").append(panelname).append(" {");
                output.append(panelcss);
                output.append(panelWidthCss);
                output.append(panelBackgroundCss);
                output.append("}\n");
            }

            String textcss = buildTextCSS(settings);
            // Text settings are repeated on the descendant elements listed here, so they apply
            // even where those elements carry their own font rules.
            if (textcss != null && textcss.length() > 0) {
                //Add exceptional css selectors here where the default behaviour is inadequate
                //e.g. dynarch menu
                output.append(".atb-").append(panelname);
                output.append(", .atb-").append(panelname).append(" p");
                output.append(", .atb-").append(panelname).append(" td");
                output.append(", .atb-").append(panelname).append(" th");
                output.append(", .atb-").append(panelname).append(" div");
                output.append(", .atb-").append(panelname).append(" span");
                output.append(", .atb-").append(panelname).append(" div.dynarch-horiz-menu");
                output.append(", .atb-").append(panelname).append(" div.dynarch-horiz-menu table");
                output.append(", .atb-").append(panelname).append(" div.dynarch-horiz-menu table");
                output.append(", .atb-").append(panelname).append(" input");
                output.append(", .atb-").append(panelname).append(" ul li");
                output.append(", .atb-").append(panelname).append(" ol li");
                output.append(", .atb-").append(panelname).append(" select {");
                output.append(textcss);
                output.append("}\n");
            }
        }
        return output.toString();
    }

    public String getPanelCSS(String layoutId) {
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        Map panelCssCache = (Map) getCache(PANEL_CSS_CACHE);
        String cachedValue = (String) panelCssCache.get(layoutId);
        // An empty cached string counts as a miss, so a layout that produces no CSS is rebuilt on
        // every call. An unknown or null ID returns "" without caching.
        if (cachedValue != null && cachedValue.length() > 0) {
            return cachedValue;
        }
        Layout layout = getFlattenedLayout(layoutId);
        StringBuffer css = new StringBuffer();
        if (layout != null) {
            //CSS ordering is important!!
            //The page class overrides the body class.
            css.append(generatePanelStyles("body", layout.getBody()));
            // Panels are written in this fixed order. At equal specificity a later rule wins, so
            // reordering changes which panel's settings take effect.
            css.append(generatePanelStyles("page", layout.getPage()));
            css.append(generatePanelStyles("leftAdbar", layout.getLeftAdbar()));
            css.append(generatePanelStyles("rightAdbar", layout.getRightAdbar()));
            css.append(generatePanelStyles("header", layout.getHeader()));
            css.append(generatePanelStyles("menu", layout.getMenu()));
            css.append(generatePanelStyles("navigation", layout.getNavigation()));
            css.append(generatePanelStyles("leftSidebar", layout.getLeftSidebar()));
            css.append(generatePanelStyles("leftslider", layout.getLeftSlider()));
            css.append(generatePanelStyles("rightSidebar", layout.getRightSidebar()));
            css.append(generatePanelStyles("rightslider", layout.getRightSlider()));
            css.append(generatePanelStyles("title", layout.getTitle()));
            css.append(generatePanelStyles("content", layout.getContent()));
            css.append(generatePanelStyles("footnote", layout.getFootnotes()));
            css.append(generatePanelStyles("footer", layout.getFooter()));
            //Slider arrow images, only needed when a slider is visible
            if (Boolean.TRUE.equals(layout.getLeftSlider().getVisible()) || Boolean.TRUE.equals(layout.getRightSlider().getVisible())) {
                // The left and right sliders use the two arrow images in opposite states.
                css.append(".atb-leftslider.collapsed-slider  img.atb-slider-img {background-image: url(").
                        append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-1.gif")).append(");}\n");
                css.append(".atb-leftslider.expanded-slider   img.atb-slider-img {background-image: url(").
                        append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-0.gif")).append(");}\n");
                css.append(".atb-rightslider.collapsed-slider img.atb-slider-img {background-image: url(").
                        append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-0.gif")).append(");}\n");
                css.append(".atb-rightslider.expanded-slider  img.atb-slider-img {background-image: url(").
                        append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-1.gif")).append(");}\n");
            }
            panelCssCache.put(layoutId, css.toString());
        }
        return css.toString();
    }

    /**
     * Recurses a layout for the requested datatype and returns the relevant data as a String.
     *
     * @param layoutId
     * @param datatype
     * @return String containing the relevant data
     */
    private String recurseData(String layoutId, String datatype) {
        StringBuffer output = new StringBuffer();
        Layout layout = getFlattenedLayout(layoutId);
        if (layout != null) {
            boolean merge = false;
            String data = null;
            if (datatype.equalsIgnoreCase(CUSTOM_CSS_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getMergeCSS());
                data = layout.getCustomCSS();
            } else if (datatype.equalsIgnoreCase(IE_CSS_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getMergeCSS());
                data = layout.getIeCSS();
            } else if (datatype.equalsIgnoreCase(IMPORT_CSS_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getMergeCSS());
                data = layout.getImportCSS();
            } else if (datatype.equalsIgnoreCase(JS_CACHE)) {
                // JavaScript follows the same mergeCSS flag as the three CSS types.
                merge = Boolean.TRUE.equals(layout.getMergeCSS());
                data = layout.getJs();
            } else if (datatype.equalsIgnoreCase(HTML_HEAD_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getConcatenateParentCustomHtmlHead());
                data = layout.getCustomHtmlHead();
            } else if (datatype.equalsIgnoreCase(HTML_BODY_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getConcatenateParentCustomHtmlBody());
                data = layout.getCustomHtmlBody();
            } else if (datatype.equalsIgnoreCase(HTML_FOOT_CACHE)) {
                merge = Boolean.TRUE.equals(layout.getConcatenateParentCustomHtmlFoot());
                data = layout.getCustomHtmlFoot();
            }
            if (merge) {
                // The recursion stops at DEFAULT, whose null parent flattens to null and adds
                // nothing. An unknown datatype neither merges nor adds data, so it yields "".
                output.append(recurseData(layout.getParentId(), datatype));
            }
            if (data != null) {
                //Append data to output, followed by a line break
                output.append(data);
                output.append("\n");
            }
        }
        return output.toString();
    }

    /**
     * Fetch the data by requested datatype from the cache if it exists, if the entry doesn't exist from the caches
     * attempt to load it from recurseData()
     *
     * @param layoutId Layout to load or create the data for
     * @param datatype Datatype, i.e. CUSTOM_CSS_CACHE
     * @return String containing the relevant data
     */
    public String getRecursedData(String layoutId, String datatype) {
        if (layoutId != null) {
            layoutId = layoutId.toUpperCase();
        }
        //Check the cache first
        Map cache = (Map) getCache(datatype);
        String cachedValue = (String) cache.get(layoutId);
        // An empty result is rebuilt on every call, because an empty cached string counts as a
        // miss.
        if (cachedValue == null || cachedValue.length() == 0) {
            cachedValue = recurseData(layoutId, datatype);
            //Now replace any %TAGS% with context relevant values
            cachedValue = cachedValue.replaceAll("%LAYOUTID%", layoutId);
            cachedValue = cachedValue.replaceAll("%CURRENT%", layoutId);
            Layout layout = getLayout(layoutId);
            if (layout != null && layout.getParentId() != null) {
                // DEFAULT has no parent, so %PARENT% stays as literal text there.
                cachedValue = cachedValue.replaceAll("%PARENT%", layout.getParentId());
            }
            // Runs after the %LAYOUTID% substitution, so "url(%LAYOUTID%::logo.png)" in layout
            // BLUE first becomes "url(BLUE::logo.png)" and then, with context path /wiki,
            // "url(/wiki/plugins/servlet/builder/resource/BLUE/logo.png)". The first group cannot
            // contain ':', '(' or a quote, so a match starts after "url(". The second group runs
            // to the end of the line, keeping the closing ')'.
            cachedValue = cachedValue.replaceAll("([^:(\"']+)::(.+)",
                    bootstrapManager.getWebAppContextPath() +
                            "/plugins/servlet/builder/resource/$1/$2");
            // The context path is put in after the "::" rewrite, so text inserted here is never
            // matched by it.
            cachedValue = cachedValue.replaceAll("%CONTEXTPATH%", bootstrapManager.getWebAppContextPath());
            cachedValue = cachedValue.replaceAll("%ICONPATH%", BuilderUtils.getIconPath());
            //Set cachedValue into cache
            cache.put(layoutId, cachedValue);
        }
        return cachedValue;
    }

    public LayoutManager() {
        // Class names in stored XML are resolved through the class loader that loaded this class,
        // so the layout model classes can be found when deserialising.
        xStream.setClassLoader(this.getClass().getClassLoader());
        // Priority -19 is one step above XStream's very-low level of -20, where its catch-all
        // reflection converter sits. This converter is therefore tried before that fallback but
        // after every more specific converter.
        xStream.registerConverter(new BestGuessReflectionConverter(xStream.getClassMapper(), new JVM().bestReflectionProvider()), -19);
    }

    /**
     * For callers that are not wired: the plugin's layoutManager component.
     */
    public static LayoutManager getInstance() {
        return (LayoutManager) ContainerManager.getComponent("layoutManager");
    }

    /*
    This function creates and returns a default layout.
    The default layout is hardcoded here and represents the default layout values.
    All layouts extend this, and it is the root of all layouts.
     */
    public synchronized Layout getDefaultLayout() {
        // The default layout is built once and kept. Callers only ever receive duplicates of it.
        if (defaultLayout == null) {
            log.debug("Creating new default layout");
            defaultLayout = new Layout(
                    DEFAULT_LAYOUT_ID,
                    null,
                    "Default layout",
                    "Default layout");
            Date date = null;
            try {
                try {
                    // The same parsed time stamps the default layout and both of its resources,
                    // giving them one fixed value that writeLayout never replaces.
                    date = new SimpleDateFormat("ddMMyyy").parse("05012010");
                } catch (ParseException e) {
                    log.error("Unable to parse the DEFAULT layout release date.", e);
                }
                // Every property here is set through an OGNL path, so a renamed Layout property
                // fails at runtime rather than at compile time. Because one try block covers all
                // the setters, an OgnlException is logged and every setter after the failing one
                // is skipped.
                Ognl.setValue("updated", defaultLayout, date.getTime());
                Ognl.setValue("version", defaultLayout, CURRENT_LAYOUT_VERSION);
                Ognl.setValue("PieNG", defaultLayout, Boolean.FALSE);
                Ognl.setValue("pageAlignment", defaultLayout, "left");
                Ognl.setValue("useScriptaculous", defaultLayout, Boolean.TRUE);
                Ognl.setValue("removeDashboard", defaultLayout, Boolean.FALSE);
                Ognl.setValue("removeSpace", defaultLayout, Boolean.FALSE);
                Ognl.setValue("removeHome", defaultLayout, Boolean.FALSE);
                Ognl.setValue("breadcrumbSeparator", defaultLayout, "&nbsp;&gt;");
                Ognl.setValue("breadcrumbPrefix", defaultLayout, "");
                Ognl.setValue("customCSS", defaultLayout, "/* empty */");
                Ognl.setValue("ieCSS", defaultLayout, "/* empty */");
                Ognl.setValue("ieCSSconditional", defaultLayout, "if gte IE 5.5000");
                Ognl.setValue("importCSS", defaultLayout, "/* empty */");
                Ognl.setValue("mergeCSS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("usePanelCSS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useInbuiltCSS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useAtlassianCSS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useLabelsJS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useMenuJS", defaultLayout, Boolean.TRUE);
                Ognl.setValue("customHtmlHead", defaultLayout, "");
                Ognl.setValue("customHtmlBody", defaultLayout, "");
                Ognl.setValue("customHtmlFoot", defaultLayout, "");
                Ognl.setValue("useCustomHtmlHead", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useCustomHtmlBody", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useCustomHtmlFoot", defaultLayout, Boolean.TRUE);
                Ognl.setValue("docType", defaultLayout, "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
                Ognl.setValue("showDebug", defaultLayout, Boolean.FALSE);
                Ognl.setValue("showVersion", defaultLayout, Boolean.TRUE);
                Ognl.setValue("pageTitle", defaultLayout, "{builder-pagetitle} - {builder-spacetitle} {builder-spacetitle:sitetitle=true|global=false|prefix=-&nbsp;}");
                Ognl.setValue("pragma", defaultLayout, "no-cache");
                Ognl.setValue("metaKeywords", defaultLayout, Boolean.TRUE);
                Ognl.setValue("metaDescription", defaultLayout, Boolean.TRUE);
                Ognl.setValue("metaAuthor", defaultLayout, Boolean.FALSE);
                Ognl.setValue("robotsDirectory", defaultLayout, Boolean.FALSE);
                Ognl.setValue("robotsIndex", defaultLayout, Boolean.TRUE);
                Ognl.setValue("robotsFollow", defaultLayout, Boolean.TRUE);
                Ognl.setValue("robotsArchive", defaultLayout, Boolean.TRUE);
                Ognl.setValue("robotsSnippet", defaultLayout, Boolean.TRUE);
                Ognl.setValue("useOpensearch", defaultLayout, Boolean.TRUE);
                Ognl.setValue("body.backgroundColor", defaultLayout, "#094903");
                Ognl.setValue("body.textAlign", defaultLayout, "left");
                Ognl.setValue("body.padding", defaultLayout, "0px");
                Ognl.setValue("body.margin", defaultLayout, "0px");
                Ognl.setValue("body.padding", defaultLayout, "0px");
                Ognl.setValue("body.fontFamily", defaultLayout, "sans-serif");
                Ognl.setValue("body.fontSize", defaultLayout, "12px");
                Ognl.setValue("body.lineHeight", defaultLayout, "1.6em");
                Ognl.setValue("page.backgroundColor", defaultLayout, "#FFFFFF");
                Ognl.setValue("page.width", defaultLayout, "100%");
                Ognl.setValue("leftAdbar.content", defaultLayout, "Left Ad-Bar");
                Ognl.setValue("leftAdbar.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftAdbar.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftAdbar.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("leftAdbar.borderStyle", defaultLayout, "outset");
                Ognl.setValue("leftAdbar.borderWidth", defaultLayout, "1px");
                Ognl.setValue("leftAdbar.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("leftAdbar.padding", defaultLayout, "2px");
                Ognl.setValue("leftAdbar.verticalAlign", defaultLayout, "top");
                Ognl.setValue("leftAdbar.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("rightAdbar.content", defaultLayout, "Right Ad-Bar");
                Ognl.setValue("rightAdbar.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightAdbar.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightAdbar.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("rightAdbar.borderStyle", defaultLayout, "outset");
                Ognl.setValue("rightAdbar.borderWidth", defaultLayout, "1px");
                Ognl.setValue("rightAdbar.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("rightAdbar.padding", defaultLayout, "2px");
                Ognl.setValue("rightAdbar.verticalAlign", defaultLayout, "top");
                Ognl.setValue("rightAdbar.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("header.content", defaultLayout, "{menulink:home|icon=noicon}{builder-logo}{menulink}");
                Ognl.setValue("header.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("header.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("header.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("navigation.content", defaultLayout, "{table:width=100%|cellpadding=0|cellspacing=0|border=0}\n" +
                        "{tr}\n" +
                        "{td:valign=middle}\n" +
                        "{builder-breadcrumbs}\n" +
                        "{td}\n" +
                        "{td:align=right|valign=middle}\n" +
                        "{builder-show:context=page,blogpost|mode=view}\n" +
                        "{builder-favicon}\n" +
                        "{builder-watchicon}\n" +
                        "{compound-menuitem:edit|flat=true|imginside=true|icon=document_edit|tooltip=Edit this %page%}\n" +
                        "{compound-menuitem:remove|flat=true|imginside=true|icon=document_delete|tooltip=Remove this %page%}\n" +
                        "{compound-menuitem:copy|flat=true|imginside=true|icon=documents_new|tooltip=Copy this %page%}\n" +
                        "{compound-menuitem:pageattachments|flat=true|imginside=true|icon=document_attachment|tooltip=View %page% attachments}\n" +
                        "{builder-show}\n" +
                        "{td}\n" +
                        "{tr}\n" +
                        "{table}");
                Ognl.setValue("navigation.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("navigation.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("navigation.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("navigation.borderStyle", defaultLayout, "outset");
                Ognl.setValue("navigation.borderWidth", defaultLayout, "1px");
                Ognl.setValue("navigation.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("navigation.padding", defaultLayout, "2px");
                Ognl.setValue("navigation.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("menu.content", defaultLayout, "{table:width=100%|cellpadding=0|cellspacing=0|border=0}\n" +
                        "{tr}\n" +
                        "{td:valign=middle}\n" +
                        "{menubar}\n" +
                        "{menuitem}{menulink:home}Home{menulink}{menuitem}\n" +
                        "{viewmenu}\n" +
                        "{editmenu}\n" +
                        "{menubar}\n" +
                        "{td}\n" +
                        "{td:align=right|valign=middle}\n" +
                        "{builder-search}\n" +
                        "{td}\n" +
                        "{tr}\n" +
                        "{table}");
                Ognl.setValue("menu.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("menu.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("menu.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("menu.borderStyle", defaultLayout, "outset");
                Ognl.setValue("menu.borderWidth", defaultLayout, "1px");
                Ognl.setValue("menu.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("menu.color", defaultLayout, "#000000");
                Ognl.setValue("menu.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("leftSidebar.content", defaultLayout, "{pagetree2}");
                Ognl.setValue("leftSidebar.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftSidebar.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftSidebar.collapse", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftSidebar.backgroundColor", defaultLayout, "#EDF0E3");
                Ognl.setValue("leftSidebar.borderStyle", defaultLayout, "outset");
                Ognl.setValue("leftSidebar.borderWidth", defaultLayout, "1px");
                Ognl.setValue("leftSidebar.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("leftSidebar.padding", defaultLayout, "5px");
                Ognl.setValue("leftSidebar.width", defaultLayout, "150px");
                Ognl.setValue("leftSidebar.verticalAlign", defaultLayout, "top");
                Ognl.setValue("leftSidebar.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("leftSlider.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("leftSlider.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("leftSlider.borderStyle", defaultLayout, "outset");
                Ognl.setValue("leftSlider.borderWidth", defaultLayout, "1px");
                Ognl.setValue("leftSlider.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("leftSlider.width", defaultLayout, "9px");
                Ognl.setValue("leftSlider.verticalAlign", defaultLayout, "top");
                Ognl.setValue("rightSidebar.content", defaultLayout, "{builder-infopanel}\n" +
                        "{builder-hide:mode=edit,create-page,create-blogpost}{blog-calendar}{builder-hide}\n" +
                        "{builder-personal-sidebar}");
                Ognl.setValue("rightSidebar.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightSidebar.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightSidebar.collapse", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightSidebar.backgroundColor", defaultLayout, "#EDF0E3");
                Ognl.setValue("rightSidebar.borderStyle", defaultLayout, "outset");
                Ognl.setValue("rightSidebar.borderWidth", defaultLayout, "1px");
                Ognl.setValue("rightSidebar.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("rightSidebar.padding", defaultLayout, "5px");
                Ognl.setValue("rightSidebar.width", defaultLayout, "150px");
                Ognl.setValue("rightSidebar.verticalAlign", defaultLayout, "top");
                Ognl.setValue("rightSidebar.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("rightSlider.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("rightSlider.visible", defaultLayout, Boolean.FALSE);
                Ognl.setValue("rightSlider.borderStyle", defaultLayout, "outset");
                Ognl.setValue("rightSlider.borderWidth", defaultLayout, "1px");
                Ognl.setValue("rightSlider.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("rightSlider.width", defaultLayout, "9px");
                Ognl.setValue("rightSlider.verticalAlign", defaultLayout, "top");
                Ognl.setValue("title.content", defaultLayout, "h1. {builder-pagetitle}\n" +
                        "{builder-show:context=page,blogpost|mode=view}{builder-added-by}{builder-labels}{builder-show}");
                Ognl.setValue("title.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("title.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("title.overflow", defaultLayout, "visible");
                Ognl.setValue("title.padding", defaultLayout, "5px");
                Ognl.setValue("title.verticalAlign", defaultLayout, "top");
                Ognl.setValue("title.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("content.overflow", defaultLayout, "visible");
                Ognl.setValue("content.padding", defaultLayout, "5px");
                Ognl.setValue("content.verticalAlign", defaultLayout, "top");
                Ognl.setValue("footnotes.content", defaultLayout, "{builder-children}\n" +
                        "{builder-comments}\n");
                Ognl.setValue("footnotes.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("footnotes.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("footnotes.overflow", defaultLayout, "visible");
                Ognl.setValue("footnotes.padding", defaultLayout, "5px");
                Ognl.setValue("footnotes.verticalAlign", defaultLayout, "top");
                Ognl.setValue("footnotes.height", defaultLayout, "10px");
                Ognl.setValue("footnotes.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("footer.content", defaultLayout, "Example Theme Builder");
                Ognl.setValue("footer.visible", defaultLayout, Boolean.TRUE);
                Ognl.setValue("footer.defer", defaultLayout, Boolean.FALSE);
                Ognl.setValue("footer.backgroundColor", defaultLayout, "#EAEDE0");
                Ognl.setValue("footer.borderStyle", defaultLayout, "outset");
                Ognl.setValue("footer.borderWidth", defaultLayout, "1px");
                Ognl.setValue("footer.borderColor", defaultLayout, "#F3F4EC");
                Ognl.setValue("footer.padding", defaultLayout, "2px");
                Ognl.setValue("footer.textAlign", defaultLayout, "center");
                Ognl.setValue("footer.renderMode", defaultLayout, ContentPanelSettings.WIKI);
                Ognl.setValue("hmenu.viewMenu", defaultLayout, "{menu}View\n" +
                        " {submenu}{menuicon:document}This page\n" +
                        "  {compound-menuitem:normalView|icon=document_plain|caption=Normal view}\n" +
                        "  {compound-menuitem:printableView|icon=printer|caption=Printable view}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:exportPDF|icon=pdfdoc|caption=Export to Adobe Acrobat (PDF)}\n" +
                        "  {compound-menuitem:exportWord|icon=word|caption=Export to Microsoft Word}\n" +
                        "  {compound-menuitem:exportMail|icon=mail|caption=Export mail to page}\n" +
                        "  {compound-menuitem:emailpage|icon=mail2|caption=Email this page}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:information|icon=about|caption=%Page% information}\n" +
                        "  {compound-menuitem:favourite|caption=%Add% %page% as favourite}\n" +
                        "  {compound-menuitem:watch|caption=%Watch% this %page%}\n" +
                        " {submenu}\n" +
                        " {submenu}{menuicon:documents}Other pages\n" +
                        "  {compound-menuitem:home|icon=house|caption=Home page}\n" +
                        "  {compound-menuitem:dashboard|icon=presentation|caption=Dashboard}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:news|icon=news|caption=News}\n" +
                        "  {compound-menuitem:recent|icon=document_new|caption=Recent updates}\n" +
                        "  {compound-menuitem:RSS|icon=magic-wand|caption=RSS feed builder}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:index|icon=index|caption=Index}\n" +
                        "  {compound-menuitem:map|icon=document_into|caption=Site map}\n" +
                        "  {compound-menuitem:labels|icon=bookmark|caption=Labels}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:spaceattachments|icon=paperclip|caption=Attachments index}\n" +
                        "  {compound-menuitem:activity|icon=line-chart|caption=%Space% activity}\n" +
                        "  {compound-menuitem:people|icon=users3|caption=People Directory}\n" +
                        " {submenu}\n" +
                        " {menuseparator}\n" +
                        " {submenu}{menuicon:user1}Account\n" +
                        "  {compound-menuitem:profile|icon=id_card|caption=Preferences: %fullname%}\n" +
                        "  {compound-menuitem:login|icon=user1_into|caption=Log in}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:signup|icon=user1_add|caption=Sign up}\n" +
                        "  {compound-menuitem:history|icon=clock|caption=History}\n" +
                        "  {compound-menuitem:logout|icon=door2|caption=Log out}\n" +
                        " {submenu}\n" +
                        " {menuseparator}\n" +
                        " {compound-menuitem:mail|icon=mail|caption=Mail}\n" +
                        " {menuseparator}\n" +
                        " {compound-menuitem:children|caption=Show children (%count%)}\n" +
                        " {compound-menuitem:comments|caption=Show comments (%count%)}\n" +
                        "{menu}");
                Ognl.setValue("hmenu.editMenu", defaultLayout, "{menu}Edit\n" +
                        " {submenu}{menuicon:add2}New\n" +
                        "  {compound-menuitem:newpage|icon=document_add|caption=Page...}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:newnews|icon=news_add|caption=News...}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:newspace|icon=earth_add|caption=Space...}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:newcomment|icon=note_add|caption=Comment...}\n" +
                        " {submenu}\n" +
                        " {menuseparator}\n" +
                        " {compound-menuitem:edit|icon=document_edit|caption=Edit this %page%...}\n" +
                        " {menuseparator}\n" +
                        " {compound-menuitem:copy|icon=documents_new|caption=Copy this Page...}\n" +
                        " {compound-menuitem:remove|icon=document_delete|caption=Remove this %page%...}\n" +
                        " {compound-menuitem:trimcomments|icon=message_delete|caption=Trim comments from this %page%...}\n" +
                        " {menuseparator}\n" +
                        " {compound-menuitem:pageattachments|icon=document_attachment|caption=Attachments (%count%)}\n" +
                        " {menuseparator}\n" +
                        " {submenu}{menuicon:registry}Administration\n" +
                        "  {compound-menuitem:spacetemplates|icon=folder_document|caption=Templates}\n" +
                        "  {compound-menuitem:globaltemplates|icon=folder_document|caption=Global templates}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:confguretheme|icon=windows|caption=Choose Layout}\n" +
                        "  {compound-menuitem:managelayouts|icon=window_edit|caption=Edit Layout}\n" +
                        "  {compound-menuitem:colourscheme|icon=colors|caption=Colour Scheme}\n" +
                        "  {compound-menuitem:advanced|icon=server_document|caption=Advanced}\n" +
                        "  {menuseparator}\n" +
                        "  {compound-menuitem:spaceadmin|icon=earth|caption=Space administration}\n" +
                        "  {compound-menuitem:siteadmin|icon=server|caption=Site administration}\n" +
                        " {submenu}\n" +
                        "{menu}");
                Ognl.setValue("hmenu.menuSkin", defaultLayout, "skin-longhorn.css");
                Ognl.setValue("hmenu.showIcons", defaultLayout, Boolean.TRUE);
                Ognl.setValue("hmenu.electric", defaultLayout, Boolean.TRUE);
                Ognl.setValue("hmenu.tooltips", defaultLayout, Boolean.TRUE);
                Ognl.setValue("hmenu.shadow", defaultLayout, Boolean.TRUE);
                Ognl.setValue("hmenu.smoothShadows", defaultLayout, Boolean.TRUE);
                Ognl.setValue("hmenu.blink", defaultLayout, Boolean.FALSE);
                Ognl.setValue("hmenu.lazy", defaultLayout, Boolean.FALSE);
                Ognl.setValue("hmenu.scroll", defaultLayout, Boolean.TRUE);
                //Permissions
                List<String> spaceadmins = new ArrayList<String>();
                // Each permission gets its own list object, so the four properties never share one
                // list.
                spaceadmins.add("@spaceadmin-*");
                Ognl.setValue("permissions.view", defaultLayout, spaceadmins);
                spaceadmins = new ArrayList<String>();
                spaceadmins.add("@spaceadmin-*");
                Ognl.setValue("permissions.edit", defaultLayout, spaceadmins);
                spaceadmins = new ArrayList<String>();
                spaceadmins.add("@spaceadmin-*");
                Ognl.setValue("permissions.editpanel", defaultLayout, spaceadmins);
                spaceadmins = new ArrayList<String>();
                spaceadmins.add("@spaceadmin-*");
                Ognl.setValue("permissions.child", defaultLayout, spaceadmins);
                //Add resources to default map.
                Map<String, LayoutResource> resources = new HashMap<String, LayoutResource>();
                //Wire up confluence versions of the resources.
                resources.put("dashboard.wiki", new LayoutResource(
                        "dashboard.wiki",
                        "text/x-confluence",
                        date.getTime())
                );
                // Resources are keyed by file name and carry the same fixed timestamp as the
                // layout.
                resources.put("flaglogic.wiki", new LayoutResource(
                        "flaglogic.wiki",
                        "text/x-confluence",
                        date.getTime())
                );
                Ognl.setValue("resources", defaultLayout, resources);
            } catch (OgnlException e) {
                log.error(e, e);
            }
        }
        //We return a duplicate so the calling method can write layout without affecting the default layout instance we hold.
        return defaultLayout.duplicate();
    }

    /**
     * Loads text from resource file
     *
     * @param file Resource file
     * @return Contents of file as String
     */
    private String loadTextFile(String file) {
        // A resource that is not found gives an empty string. After a read error, the text read so
        // far is returned.
        InputStream inputStream = this.getClass().getResourceAsStream(file);
        StringBuffer content = new StringBuffer();
        if (inputStream != null) {
            byte buffer[] = new byte[1];
            try {
                while (inputStream.read(buffer) != -1) {
                    content.append(new String(buffer));
                }
            } catch (IOException e) {
                log.error("Error reading file " + e.getMessage());
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                log.error("Error closing file: " + file);
            }
        }
        return content.toString();
    }

    /**
     * Retrieve the default dashboard from the classloader
     *
     * @return String Contents of default resource
     */
    public String getDefaultDashboard() {
        // The file is loaded once and kept, including an empty result, so a missing file is not
        // looked up again.
        if (defaultDashboard == null) {
            defaultDashboard = loadTextFile("/resources/builder/layouts/dashboard.wiki");
        }
        return defaultDashboard;
    }

    /**
     * Matched ignoring case by rebuildDashboard; a stored dashboard equal to this text is not
     * copied anywhere.
     */
    private static final String OLD_DASHBOARD = "{table:width=100%|cellspacing=0|cellpadding=0}\n" +
            " {tr}\n" +
            "  {td:width=50%|valign=top}\n" +
            "   {builder-welcome-message}\n" +
            "   {spaces}\n" +
            "   {div:class=tabletitle}Quick Links{div}\n" +
            "   {div2:class=quicklinks}\n" +
            "    {div}{menuitem:flat=true}{menuicon:earth_add} {menulink:newspace}Create New Space{menulink}{menuitem}{div}\n" +
            "    {div}{menuitem:flat=true}{menuicon:magic-wand} {menulink:RSS}RSS Feed Builder{menulink}{menuitem}{div}\n" +
            "    {div}{menuitem:flat=true}{menuicon:users3} {menulink:people}People Directory{menulink}{menuitem}{div}\n" +
            "   {div2}\n" +
            "  {td}\n" +
            "  {td:style=padding-left:20px;|valign=top}\n" +
            "   {recently-updated-dashboard:showProfilePic=true}\n" +
            "   {favpages:maxResults=15}\n" +
            "  {td}\n" +
            " {tr}\n" +
            "{table}";

    private BuilderResourceManager builderResourceManager;

    /**
     * Only an administrator can reset; anyone else gets no change and no exception. Named layouts
     * other than DEFAULT stay stored but drop out of the hierarchy until rebuildHierarchy re-adds
     * them. DEFAULT is written back the next time the layout cache starts.
     */
    public void resetLayoutData() {
        User user = AuthenticatedUserThreadLocal.getUser();
        if (user != null && builderPermissionManager.isConfluenceAdministrator(user)) {
            getBandanaManager().setValue(new ConfluenceBandanaContext(), HIERARCHY, null);
            getBandanaManager().setValue(new ConfluenceBandanaContext(), SPACE_DEFAULTS, null);
            getBandanaManager().setValue(new ConfluenceBandanaContext(), NAMED_THEMES + DEFAULT_LAYOUT_ID, null);
            clearCaches();
        }
    }

    /**
     * Recovery method to rebuild hierarchy
     */
    public void rebuildHierarchy() {
        ConfluenceBandanaContext bc = new ConfluenceBandanaContext();
        Iterable keys = bandanaManager.getKeys(bc);
        for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            // Keys are matched against the prefix ignoring case, and a key equal to the bare
            // prefix is skipped. Each layout is saved again through writeLayout, which re-links it
            // under its parent. This also gives every layout except DEFAULT a new timestamp and
            // clears the caches once per layout.
            if (key.length() > NAMED_THEMES.length() && NAMED_THEMES.equalsIgnoreCase(key.substring(0, NAMED_THEMES.length()))) {
                String layoutId = key.substring(NAMED_THEMES.length());
                Layout layout = getLayout(layoutId);
                if (layout != null) {
                    writeLayout(layout);
                }
            }
        }
    }

    /**
     * Recovery method to rebuild space defaults
     */
    public void rebuildSpaceDefaults() {
        // An entry is dropped when its layout is null or not found. This drops lock-only entries,
        // whose layout is null, and @SPACEKEY@ entries, which getLayout never resolves.
        Map spaceDefaults = (Map) getCache(SPACEDEFAULTS_CACHE);
        Map newSpaceDefaults = new TreeMap();
        for (Iterator iterator = spaceDefaults.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            SpaceDefault spaceDefault = (SpaceDefault) entry.getValue();
            String layoutId = spaceDefault.getLayoutId();
            if (layoutId != null) {
                Layout layout = getLayout(layoutId);
                if (layout != null) {
                    newSpaceDefaults.put(entry.getKey(), spaceDefault);
                }
            }
        }
        write(SPACE_DEFAULTS, newSpaceDefaults);
        clearCaches();
    }

    /**
     * Recovery method to copy a customised stored dashboard into the layout resources
     */
    public void rebuildDashboard() {
        Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), "com.zaldaria.confluence.builder.dashboardContent");
        String dashboard = null;
        // The legacy key holds an XML-encoded string.
        if (data instanceof String) {
            dashboard = (String) xStream.fromXML((String) data);
            if (!OLD_DASHBOARD.equalsIgnoreCase(dashboard)) {
                //not using the standard old dashboard
                //give each child of the default layout without its own dashboard resource a copy of the stored dashboard.
                Map hierarchy = getHierarchy();
                // Only direct children of DEFAULT receive a copy.
                Set rootLayouts = (Set) hierarchy.get(DEFAULT_LAYOUT_ID);
                // The loop runs over a copy, so changes to the cached child set during the loop do
                // not disturb it.
                Set layouts = new TreeSet();
                layouts.addAll(rootLayouts);
                for (Iterator iterator = layouts.iterator(); iterator.hasNext();) {
                    String layoutId = (String) iterator.next();
                    Layout layout = getLayout(layoutId);
                    if (layout != null) {
                        // Checks the layout's own stored resources as returned by getLayout. A
                        // layout that already has dashboard.wiki keeps it.
                        if (layout.getResources() == null || !layout.getResources().containsKey("dashboard.wiki")) {
                            builderResourceManager.setTextResource(layoutId, "dashboard.wiki", dashboard, null);
                        }
                    }
                }
            }
        }

    }
}

/*
 * Holds one layout's settings as a tree of nested panel, sidebar, slider, menu and permission
 * objects, plus many nullable flags and strings, and merges layouts into one another. A null field
 * means "not set here". overlay copies every set value from another layout onto this one, and
 * underlay clears every value equal to the other layout's, so this layout keeps only what differs.
 * Nested settings objects are merged by their own overlay or underlay, and are created empty first
 * when missing. update is overlay plus the free-text fields and a fresh timestamp, and duplicate
 * builds a copy through overlay; identity, hashing and ordering use only layoutId and parentId.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds all the common Layout settings.
 */
public class Layout implements Serializable, Comparable {

    /**
     * Together with parentId this is the only state used by equals, hashCode and compareTo.
     * Changing either id while the layout is a HashMap key, in a HashSet or in a sorted collection
     * leaves it filed under the old value there.
     */
    private String layoutId;
    /**
     * Second identity key. overlay, underlay and update never change it or layoutId, and duplicate
     * copies both ids into the new layout.
     */
    private String parentId;
    /**
     * Name and description are outside overlay and underlay. Only the constructor, the setters,
     * update and duplicate set them.
     */
    private String name;
    private String description;
    /**
     * Last-update time in milliseconds since the epoch, as returned by Date.getTime(). -1 marks it
     * unset, and duplicate treats zero or below as unset and stamps the current time instead.
     */
    private long updated = -1;
    @Deprecated
    private Date modified;
    /**
     * Starts at -1 and changes only through setVersion. overlay, update and duplicate leave it
     * alone, so a duplicate starts again at -1.
     */
    private int version = -1;

    /**
     * Nested settings start null after the no-argument constructor and start as empty instances
     * after the four-argument one. overlay and underlay create any that are missing, so after
     * either merge none of them is null.
     */
    private Permissions permissions;

    private PanelSettings body;
    private PanelSettings page;
    private PanelSettings content;

    /**
     * The eight content panels share one type, but each is merged independently through its own
     * overlay and underlay calls.
     */
    private ContentPanelSettings leftAdbar;
    private ContentPanelSettings rightAdbar;
    private ContentPanelSettings header;
    private ContentPanelSettings menu;
    private ContentPanelSettings navigation;
    private ContentPanelSettings title;
    private ContentPanelSettings footnotes;
    private ContentPanelSettings footer;

    private SidebarSettings leftSidebar;
    private SidebarSettings rightSidebar;

    private SliderSettings leftSlider;
    private SliderSettings rightSlider;

    private String pageAlignment;

    private MenuSettings hmenu;

    /**
     * Script text, like customCSS, ieCSS, importCSS and the three custom HTML strings, is not
     * merged by overlay or underlay. Only update and duplicate carry it over from another layout.
     */
    private String js;

    /**
     * This flag and the Boolean flags below are tri-state. null means not set on this layout,
     * which makes overlay keep the current value and underlay skip the comparison; TRUE and FALSE
     * are both explicit choices.
     */
    private Boolean PieNG;
    /**
     * Deprecated flags are still copied by overlay and cleared by underlay exactly like the
     * current ones.
     */
    @Deprecated
    private Boolean useScriptaculous;
    @Deprecated
    private Boolean useJquery;
    private Boolean useLazyLoad;
    @Deprecated
    private Boolean useLabelsJS;
    private Boolean useFirebugLite;
    private Boolean useMenuJS;

    private Boolean useCustomHtmlHead;
    private Boolean useCustomHtmlBody;
    private Boolean useCustomHtmlFoot;

    private Boolean concatenateParentCustomHtmlHead;
    private Boolean concatenateParentCustomHtmlBody;
    private Boolean concatenateParentCustomHtmlFoot;


    private String customHtmlHead;
    private String customHtmlBody;
    private String customHtmlFoot;

    private Boolean removeDashboard;
    private Boolean removeSpace;
    private Boolean removeHome;

    private String breadcrumbSeparator;
    private String breadcrumbPrefix;

    private String customCSS;
    private String ieCSS;
    private String ieCSSconditional;
    private String importCSS;
    private Boolean mergeCSS;
    private Boolean usePanelCSS;
    private Boolean useInbuiltCSS;
    private Boolean useAtlassianCSS;
    @Deprecated
    private Boolean useTabCSS;
    private String pageTitle;
    private String docType;
    private String htmltag;
    private String pragma;
    private String expires;
    private String favicon;

    private Boolean showDebug;
    private Boolean showVersion;
    private Boolean showComments;

    private String printableLayout;
	/**
	 * Raw list. overlay assigns the other layout's list reference rather than a copy, so two
	 * layouts can end up sharing and mutating one list. underlay compares it with List.equals.
	 */
	private List switchableLayouts;

    private Boolean metaKeywords;
    private Boolean metaDescription;
    private Boolean metaAuthor;
    private Boolean robotsDirectory;
    private Boolean robotsIndex;
    private Boolean robotsFollow;
    private Boolean robotsArchive;
    private Boolean robotsSnippet;

    private Boolean useOpensearch;

    private Boolean minorEdit;

    /**
     * When filled by overlay, entries are keyed by LayoutResource.getName(). They hold new
     * LayoutResource instances made by its copy constructor, not the source layout's objects.
     */
    private HashMap<String, LayoutResource> resources;

    /**
     * Orders by layoutId first and looks at parentId only when the ids tie; CompareToBuilder
     * places a null before any non-null value. Ids "a" and "b" give a negative result whatever the
     * parent ids are, while two layouts both with id "a" are ordered by parent id. The result is
     * zero exactly when equals returns true, since both use the same two fields.
     */
    public int compareTo(Object o) {
        // The raw Comparable signature accepts any object. Anything that is not a Layout, null
        // included, is rejected with ClassCastException rather than given an order.
        if (!(o instanceof Layout)) {
            throw new ClassCastException("An instance of Layout is expected");
        }
        Layout layout = (Layout) o;

        return new CompareToBuilder()
                .append(this.layoutId, layout.getLayoutId())
                .append(this.parentId, layout.getParentId())
                .toComparison();
    }

    /**
     * Two layouts with the same layoutId and parentId are equal even when every other setting
     * differs. A null id on both sides counts as a match, so two layouts built with the
     * no-argument constructor are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Layout)) {
            // Any non-Layout argument, null included, is not equal to a Layout.
            return false;
        }
        Layout layout = (Layout) o;
        return new EqualsBuilder()
                .append(this.layoutId,layout.getLayoutId())
                .append(this.parentId, layout.getParentId())
                .isEquals();
    }

    /**
     * Built from the same two fields as equals, so equal layouts always produce the same hash; the
     * default HashCodeBuilder seed and multiplier are used.
     */
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.layoutId)
                .append(this.parentId)
                .toHashCode();
    }

    /**
     * Leaves every field at its default: nested settings and flags null, updated and version -1. A
     * later overlay or underlay creates the nested objects on first use.
     */
    public Layout() {
    }

    /**
     * Creates empty nested settings so callers can read any panel without null checks. Scalar
     * flags stay null (unset), and resources stays null until a merge or setResources supplies a
     * map.
     */
    public Layout(String layoutId, String parentId, String name, String description) {
        this.layoutId = layoutId;
        this.parentId = parentId;
        this.name = name;
        this.description = description;
        // Each layout gets its own new instances, so merging into this layout's panels does not
        // write into another layout's panels.
        this.permissions = new Permissions();
        this.body = new PanelSettings();
        this.page = new PanelSettings();
        this.content = new PanelSettings();
        this.leftAdbar = new ContentPanelSettings();
        this.rightAdbar = new ContentPanelSettings();
        this.header = new ContentPanelSettings();
        this.menu = new ContentPanelSettings();
        this.navigation = new ContentPanelSettings();
        this.title = new ContentPanelSettings();
        this.footnotes = new ContentPanelSettings();
        this.footer = new ContentPanelSettings();
        this.leftSidebar = new SidebarSettings();
        this.rightSidebar = new SidebarSettings();
        this.leftSlider = new SliderSettings();
        this.rightSlider = new SliderSettings();
        this.hmenu = new MenuSettings();
    }

    /**
     * Shows only the id; a layout without one prints as "Builder Layout: null".
     */
    public String toString() {
        return "Builder Layout: " + this.layoutId;
    }

    /**
     * Copies every value that settings sets onto this layout and leaves everything settings does
     * not set untouched. With pageAlignment "left" here, a value of "center" in settings replaces
     * it, while null there keeps "left". settings must not be null, since its getters are called
     * without a check. The ids, name, description, timestamps, version and free-text CSS, script
     * and custom HTML fields are skipped; update and duplicate handle those.
     */
    public void overlay(Layout settings) {
        // The nested object is created before delegating so the call has a target, and it then
        // exists even when settings has no counterpart. How its fields merge is decided by that
        // type's own overlay.
        if (permissions == null) permissions = new Permissions();
        if (settings.getPermissions() != null) permissions.overlay(settings.getPermissions());

        if (body == null) body = new PanelSettings();
        if (settings.getBody() != null) this.body.overlay(settings.getBody());
        if (page == null) page = new PanelSettings();
        if (settings.getPage() != null) this.page.overlay(settings.getPage());
        if (content == null) content = new PanelSettings();
        if (settings.getContent() != null) this.content.overlay(settings.getContent());

        if (leftAdbar == null) leftAdbar = new ContentPanelSettings();
        if (settings.getLeftAdbar() != null) this.leftAdbar.overlay(settings.getLeftAdbar());
        if (rightAdbar == null) rightAdbar = new ContentPanelSettings();
        if (settings.getRightAdbar() != null) this.rightAdbar.overlay(settings.getRightAdbar());
        if (header == null) header = new ContentPanelSettings();
        if (settings.getHeader() != null) this.header.overlay(settings.getHeader());
        if (menu == null) menu = new ContentPanelSettings();
        if (settings.getMenu() != null) this.menu.overlay(settings.getMenu());
        if (navigation == null) navigation = new ContentPanelSettings();
        if (settings.getNavigation() != null) this.navigation.overlay(settings.getNavigation());
        if (title == null) title = new ContentPanelSettings();
        if (settings.getTitle() != null) this.title.overlay(settings.getTitle());
        if (footnotes == null) footnotes = new ContentPanelSettings();
        if (settings.getFootnotes() != null) this.footnotes.overlay(settings.getFootnotes());
        if (footer == null) footer = new ContentPanelSettings();
        if (settings.getFooter() != null) this.footer.overlay(settings.getFooter());

        if (leftSidebar == null) leftSidebar = new SidebarSettings();
        if (settings.getLeftSidebar() != null) this.leftSidebar.overlay(settings.getLeftSidebar());
        if (rightSidebar == null) rightSidebar = new SidebarSettings();
        if (settings.getRightSidebar() != null) this.rightSidebar.overlay(settings.getRightSidebar());

        if (leftSlider == null) leftSlider = new SliderSettings();
        if (settings.getLeftSlider() != null) this.leftSlider.overlay(settings.getLeftSlider());
        if (rightSlider == null) rightSlider = new SliderSettings();
        if (settings.getRightSlider() != null) this.rightSlider.overlay(settings.getRightSlider());

        if (hmenu == null) hmenu = new MenuSettings();
        if (settings.getHmenu() != null) this.hmenu.overlay(settings.getHmenu());

        // From here on, a scalar is copied only when it is non-null in settings. An explicit FALSE
        // there does overwrite TRUE here, but null never clears a value.
        if (settings.getPageAlignment() != null) this.pageAlignment = settings.getPageAlignment();

        if (settings.getPieNG() != null) this.PieNG = settings.getPieNG();

        if (settings.getUseFirebugLite() != null) this.useFirebugLite = settings.getUseFirebugLite();
        if (settings.getUseLazyLoad() != null) this.useLazyLoad = settings.getUseLazyLoad();
        if (settings.getUseScriptaculous() != null) this.useScriptaculous = settings.getUseScriptaculous();
        if (settings.getUseJquery() != null) this.useJquery = settings.getUseJquery();
        if (settings.getUseLabelsJS() != null) this.useLabelsJS = settings.getUseLabelsJS();
        if (settings.getUseTabCSS() != null) this.useTabCSS = settings.getUseTabCSS();

        if (settings.getUseMenuJS() != null) this.useMenuJS = settings.getUseMenuJS();

        if (settings.getUseCustomHtmlHead() != null) this.useCustomHtmlHead = settings.getUseCustomHtmlHead();
        if (settings.getUseCustomHtmlBody() != null) this.useCustomHtmlBody = settings.getUseCustomHtmlBody();
        if (settings.getUseCustomHtmlFoot() != null) this.useCustomHtmlFoot = settings.getUseCustomHtmlFoot();

        if (settings.getConcatenateParentCustomHtmlHead() != null) this.concatenateParentCustomHtmlHead = settings.getConcatenateParentCustomHtmlHead();
        if (settings.getConcatenateParentCustomHtmlBody() != null) this.concatenateParentCustomHtmlBody = settings.getConcatenateParentCustomHtmlBody();
        if (settings.getConcatenateParentCustomHtmlFoot() != null) this.concatenateParentCustomHtmlFoot = settings.getConcatenateParentCustomHtmlFoot();

        if (settings.getRemoveDashboard() != null) this.removeDashboard = settings.getRemoveDashboard();
        if (settings.getRemoveSpace() != null) this.removeSpace = settings.getRemoveSpace();
        if (settings.getRemoveHome() != null) this.removeHome = settings.getRemoveHome();

        if (settings.getBreadcrumbSeparator() != null) this.breadcrumbSeparator = settings.getBreadcrumbSeparator();
        if (settings.getBreadcrumbPrefix() != null) this.breadcrumbPrefix = settings.getBreadcrumbPrefix();

        if (settings.getPageTitle() != null) this.pageTitle = settings.getPageTitle();
        if (settings.getDocType() != null) this.docType = settings.getDocType();
        if (settings.getHtmltag() != null) this.htmltag = settings.getHtmltag();
        if (settings.getPrintableLayout() != null) this.printableLayout = settings.getPrintableLayout();
        // Takes the list instance from settings itself rather than a copy.
        if (settings.getSwitchableLayouts() != null) this.switchableLayouts = settings.getSwitchableLayouts();

        if (settings.getIeCSSconditional() != null) this.ieCSSconditional = settings.getIeCSSconditional();
        if (settings.getMergeCSS() != null) this.mergeCSS = settings.getMergeCSS();
        if (settings.getUsePanelCSS() != null) this.usePanelCSS = settings.getUsePanelCSS();
        if (settings.getUseInbuiltCSS() != null) this.useInbuiltCSS = settings.getUseInbuiltCSS();
        if (settings.getUseAtlassianCSS() != null) this.useAtlassianCSS = settings.getUseAtlassianCSS();

        if (settings.getPragma() != null) this.pragma = settings.getPragma();
        if (settings.getExpires() != null) this.expires = settings.getExpires();

        if (settings.getShowDebug() != null) this.showDebug = settings.getShowDebug();
        if (settings.getShowVersion() != null) this.showVersion = settings.getShowVersion();
        if (settings.getShowComments() != null) this.showComments = settings.getShowComments();

        if (settings.getFavicon() != null) this.favicon = settings.getFavicon();

        if (settings.getMetaKeywords() != null) this.metaKeywords = settings.getMetaKeywords();
        if (settings.getMetaDescription() != null) this.metaDescription = settings.getMetaDescription();
        if (settings.getMetaAuthor() != null) this.metaAuthor  = settings.getMetaAuthor();
        if (settings.getRobotsDirectory() != null) this.robotsDirectory = settings.getRobotsDirectory();
        if (settings.getRobotsIndex() != null) this.robotsIndex = settings.getRobotsIndex();
        if (settings.getRobotsFollow() != null) this.robotsFollow = settings.getRobotsFollow();
        if (settings.getRobotsArchive() != null) this.robotsArchive = settings.getRobotsArchive();
        if (settings.getRobotsSnippet() != null) this.robotsSnippet = settings.getRobotsSnippet();
        if (settings.getUseOpensearch() != null) this.useOpensearch = settings.getUseOpensearch();

        if (settings.getMinorEdit() != null) this.minorEdit = settings.getMinorEdit();

        // Resource maps are merged, not replaced. Entries here whose names are absent from
        // settings survive, and same-named ones are replaced with a fresh copy.
        if (settings.getResources() != null) {
                // Created lazily, so a layout without resources keeps a null map until another
                // layout contributes some.
                if (resources == null) resources = new HashMap<String, LayoutResource>();
                Iterator i = settings.getResources().values().iterator();
                while (i.hasNext()) {
                    LayoutResource lr = (LayoutResource)i.next();
                    // The key comes from the resource's own name, not from the key it had in
                    // settings. If two entries there share a name, the one iterated last wins, and
                    // HashMap iteration order is unspecified.
                    resources.put(lr.getName(), new LayoutResource(lr));
                }
        }


    }

    /**
     * Strips from this layout every value equal to the one in settings, leaving only its
     * differences. showDebug TRUE here and TRUE there becomes null, while TRUE against FALSE or
     * against null stays TRUE. A value set here is only ever cleared, never changed to another
     * value. settings must not be null. The ids, name, description and free-text CSS, script and
     * custom HTML strings are not compared.
     */
    public void underlay(Layout settings) {
        // Nested objects are still created when missing, so underlay can give a layout empty
        // nested settings it did not have. Each type's own underlay decides which of its fields to
        // clear.
        if (permissions == null) permissions = new Permissions();
        if (settings.getPermissions() != null) permissions.underlay(settings.getPermissions());

        if (body == null) body = new PanelSettings();
        if (settings.getBody() != null) this.body.underlay(settings.getBody());
        if (page == null) page = new PanelSettings();
        if (settings.getPage() != null) this.page.underlay(settings.getPage());
        if (content == null) content = new PanelSettings();
        if (settings.getContent() != null) this.content.underlay(settings.getContent());

        if (leftAdbar == null) leftAdbar = new ContentPanelSettings();
        if (settings.getLeftAdbar() != null) this.leftAdbar.underlay(settings.getLeftAdbar());
        if (rightAdbar == null) rightAdbar = new ContentPanelSettings();
        if (settings.getRightAdbar() != null) this.rightAdbar.underlay(settings.getRightAdbar());
        if (header == null) header = new ContentPanelSettings();
        if (settings.getHeader() != null) this.header.underlay(settings.getHeader());
        if (menu == null) menu = new ContentPanelSettings();
        if (settings.getMenu() != null) this.menu.underlay(settings.getMenu());
        if (navigation == null) navigation = new ContentPanelSettings();
        if (settings.getNavigation() != null) this.navigation.underlay(settings.getNavigation());
        if (title == null) title = new ContentPanelSettings();
        if (settings.getTitle() != null) this.title.underlay(settings.getTitle());
        if (footnotes == null) footnotes = new ContentPanelSettings();
        if (settings.getFootnotes() != null) this.footnotes.underlay(settings.getFootnotes());
        if (footer == null) footer = new ContentPanelSettings();
        if (settings.getFooter() != null) this.footer.underlay(settings.getFooter());

        if (leftSidebar == null) leftSidebar = new SidebarSettings();
        if (settings.getLeftSidebar() != null) this.leftSidebar.underlay(settings.getLeftSidebar());
        if (rightSidebar == null) rightSidebar = new SidebarSettings();
        if (settings.getRightSidebar() != null) this.rightSidebar.underlay(settings.getRightSidebar());

        if (leftSlider == null) leftSlider = new SliderSettings();
        if (settings.getLeftSlider() != null) this.leftSlider.underlay(settings.getLeftSlider());
        if (rightSlider == null) rightSlider = new SliderSettings();
        if (settings.getRightSlider() != null) this.rightSlider.underlay(settings.getRightSlider());

        if (hmenu == null) hmenu = new MenuSettings();
        if (settings.getHmenu() != null) this.hmenu.underlay(settings.getHmenu());

        // Each check tests this side for null first, since calling equals on a null field would
        // throw. equals with a null argument returns false, so a value that settings leaves unset
        // never clears anything here.
        if (this.pageAlignment != null && this.pageAlignment.equals(settings.getPageAlignment())) this.pageAlignment = null;

        if (this.PieNG != null && this.PieNG.equals(settings.getPieNG())) this.PieNG = null;

        if (this.useFirebugLite != null && this.useFirebugLite.equals(settings.getUseFirebugLite())) this.useFirebugLite = null;
        if (this.useLazyLoad != null && this.useLazyLoad.equals(settings.getUseLazyLoad())) this.useLazyLoad = null;
        if (this.useScriptaculous != null && this.useScriptaculous.equals(settings.getUseScriptaculous())) this.useScriptaculous = null;
        if (this.useJquery != null && this.useJquery.equals(settings.getUseJquery())) this.useJquery = null;
        if (this.useLabelsJS != null && this.useLabelsJS.equals(settings.getUseLabelsJS())) this.useLabelsJS = null;
        if (this.useTabCSS != null && this.useTabCSS.equals(settings.getUseTabCSS())) this.useTabCSS = null;

        if (this.useMenuJS != null && this.useMenuJS.equals(settings.getUseMenuJS())) this.useMenuJS = null;

        if (this.useCustomHtmlHead != null && this.useCustomHtmlHead.equals(settings.getUseCustomHtmlHead())) this.useCustomHtmlHead = null;
        if (this.useCustomHtmlBody != null && this.useCustomHtmlBody.equals(settings.getUseCustomHtmlBody())) this.useCustomHtmlBody = null;
        if (this.useCustomHtmlFoot != null && this.useCustomHtmlFoot.equals(settings.getUseCustomHtmlFoot())) this.useCustomHtmlFoot = null;

        if (this.concatenateParentCustomHtmlHead != null && this.concatenateParentCustomHtmlHead.equals(settings.getConcatenateParentCustomHtmlHead())) this.concatenateParentCustomHtmlHead = null;
        if (this.concatenateParentCustomHtmlBody != null && this.concatenateParentCustomHtmlBody.equals(settings.getConcatenateParentCustomHtmlBody())) this.concatenateParentCustomHtmlBody = null;
        if (this.concatenateParentCustomHtmlFoot != null && this.concatenateParentCustomHtmlFoot.equals(settings.getConcatenateParentCustomHtmlFoot())) this.concatenateParentCustomHtmlFoot = null;

        if (this.removeDashboard != null && this.removeDashboard.equals(settings.getRemoveDashboard())) this.removeDashboard = null;
        if (this.removeSpace != null && this.removeSpace.equals(settings.getRemoveSpace())) this.removeSpace = null;
        if (this.removeHome != null && this.removeHome.equals(settings.getRemoveHome())) this.removeHome = null;

        if (this.breadcrumbSeparator != null && this.breadcrumbSeparator.equals(settings.getBreadcrumbSeparator())) this.breadcrumbSeparator = null;
        if (this.breadcrumbPrefix != null && this.breadcrumbPrefix.equals(settings.getBreadcrumbPrefix())) this.breadcrumbPrefix = null;

        if (this.pageTitle != null && this.pageTitle.equals(settings.getPageTitle())) this.pageTitle = null;
        if (this.docType != null && this.docType.equals(settings.getDocType())) this.docType = null;
        if (this.htmltag != null && this.htmltag.equals(settings.getHtmltag())) this.htmltag = null;
        if (this.printableLayout != null && this.printableLayout.equals(settings.getPrintableLayout())) this.printableLayout = null;
        // List.equals compares element by element in order. The same entries in a different order
        // do not clear the list.
        if (this.switchableLayouts != null && this.switchableLayouts.equals(settings.getSwitchableLayouts())) this.switchableLayouts = null;

        if (this.ieCSSconditional != null && this.ieCSSconditional.equals(settings.getIeCSSconditional())) this.ieCSSconditional =null;
        if (this.mergeCSS != null && this.mergeCSS.equals(settings.getMergeCSS())) this.mergeCSS = null;
        if (this.usePanelCSS != null && this.usePanelCSS.equals(settings.getUsePanelCSS())) this.usePanelCSS = null;
        if (this.useInbuiltCSS != null && this.useInbuiltCSS.equals(settings.getUseInbuiltCSS())) this.useInbuiltCSS = null;
        if (this.useAtlassianCSS != null && this.useAtlassianCSS.equals(settings.getUseAtlassianCSS())) this.useAtlassianCSS = null;

        if (this.pragma != null && this.pragma.equals(settings.getPragma())) this.pragma = null;
        if (this.expires != null && this.expires.equals(settings.getExpires())) this.expires = null;

        if (this.showDebug != null && this.showDebug.equals(settings.getShowDebug())) this.showDebug = null;
        if (this.showVersion != null && this.showVersion.equals(settings.getShowVersion())) this.showVersion = null;
        if (this.showComments != null && this.showComments.equals(settings.getShowComments())) this.showComments = null;

        if (this.favicon != null && this.favicon.equals(settings.getFavicon())) this.favicon = null;

        if (this.metaKeywords != null && this.metaKeywords.equals(settings.getMetaKeywords())) this.metaKeywords = null;
        if (this.metaDescription != null && this.metaDescription.equals(settings.getMetaDescription())) this.metaDescription = null;
        if (this.metaAuthor != null && this.metaAuthor.equals(settings.getMetaAuthor())) this.metaAuthor = null;
        if (this.robotsDirectory != null && this.robotsDirectory.equals(settings.getRobotsDirectory())) this.robotsDirectory = null;
        if (this.robotsIndex != null && this.robotsIndex.equals(settings.getRobotsIndex())) this.robotsIndex = null;
        if (this.robotsFollow != null && this.robotsFollow.equals(settings.getRobotsFollow())) this.robotsFollow = null;
        if (this.robotsArchive != null && this.robotsArchive.equals(settings.getRobotsArchive())) this.robotsArchive = null;
        if (this.robotsSnippet != null && this.robotsSnippet.equals(settings.getRobotsSnippet())) this.robotsSnippet = null;
        if (this.useOpensearch != null && this.useOpensearch.equals(settings.getUseOpensearch())) this.useOpensearch = null;

        if (this.minorEdit!= null && this.minorEdit.equals(settings.getMinorEdit())) this.minorEdit = null;

        // Nothing is removed unless both layouts have resource maps.
        if (settings.getResources() != null && resources != null) {
            Iterator i = settings.getResources().values().iterator();
            while (i.hasNext()) {
                // The raw iterator yields Object, hence the type check; values that are not
                // LayoutResource instances are skipped.
                Object resource = i.next();
                if (resource instanceof LayoutResource) {
                    LayoutResource lr = (LayoutResource)resource;
                    // A resource is dropped only if an equal value, as LayoutResource.equals
                    // defines it, exists among this map's values. The removal then goes by
                    // lr.getName() as the key, matching how overlay keys the map. containsValue
                    // scans every value, so each check costs time proportional to the map size.
                    if (resources.containsValue(lr)) resources.remove(lr.getName());
                }

            }
        }

    }

    /**
     * Applies an edit. It first runs overlay, then copies the fields overlay skips (name,
     * description, custom CSS, IE CSS, import CSS, script and the three custom HTML strings), each
     * only when non-null, and finally stamps updated with the current time. A null in settings
     * keeps the current text, so this method cannot clear any of these fields.
     */
    public void update(Layout settings) {
        overlay(settings);

        // With name "A" here and null in settings, the name stays "A"; a non-null name replaces
        // it.
        if (settings.getName() != null) this.name = settings.getName();
        if (settings.getDescription() != null) this.description = settings.getDescription();
        if (settings.getCustomCSS() != null) this.customCSS = settings.getCustomCSS();
        if (settings.getIeCSS() != null) this.ieCSS = settings.getIeCSS();
        if (settings.getImportCSS() != null) this.importCSS = settings.getImportCSS();
        if (settings.getJs() != null) this.js = settings.getJs();
        if (settings.getCustomHtmlHead() != null) this.customHtmlHead = settings.getCustomHtmlHead();
        if (settings.getCustomHtmlBody() != null) this.customHtmlBody = settings.getCustomHtmlBody();
        if (settings.getCustomHtmlFoot() != null) this.customHtmlFoot = settings.getCustomHtmlFoot();

        // The timestamp is set even when settings changed nothing, so updated reflects the call,
        // not an actual change.
        this.updated = new Date().getTime();
    }


    /**
     * Returns a new layout with the same ids, so it is equal to this one and has the same hash.
     * Nested settings are rebuilt by overlaying onto the empty instances the constructor makes,
     * and resources are recopied with the LayoutResource copy constructor. switchableLayouts ends
     * up as the same list object.
     */
    public Layout duplicate() {
        Layout l = new Layout(this.layoutId, this.parentId, this.name, this.description);
        // A missing timestamp (-1, or anything not above zero) is replaced with the current time,
        // so the copy always carries a positive updated value.
        if (this.updated > 0) {
            l.setUpdated(this.updated);
        } else {
            l.setUpdated(new Date().getTime());
        }
        // Must run after the constructor has created empty nested objects. overlay fills those and
        // copies every non-null scalar from this layout, including flags it has set to FALSE.
        l.overlay(this);
        // These text fields are set directly instead of through update, so null values are copied
        // as null and the updated value chosen above is not replaced by a new timestamp.
        l.setCustomCSS(this.customCSS);
        l.setIeCSS(this.ieCSS);
        l.setImportCSS(this.importCSS);
        l.setJs(this.js);
        // A source without resources leaves the copy without a resource map; otherwise overlay has
        // already filled the copy's map with new instances.
        if (this.resources == null) l.setResources(null);
        l.setCustomHtmlHead(this.customHtmlHead);
        l.setCustomHtmlBody(this.customHtmlBody);
        l.setCustomHtmlFoot(this.customHtmlFoot);
        return l;
    }

    /**
     * Converts the Date to milliseconds and stores it in updated. A null argument throws
     * NullPointerException from getTime.
     */
    @Deprecated
    public void setModified(Date modified) {
        updated=modified.getTime();
    }

    /**
     * No range check. duplicate treats values of zero or below as unset and replaces them in the
     * copy.
     */
    public void setUpdated(long updated) {
        this.updated=updated;
    }

    public long getUpdated(){
        return this.updated;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public PanelSettings getPage() {
        return page;
    }

    /**
     * Accepts null. The next overlay or underlay replaces a null page with an empty PanelSettings
     * before merging into it.
     */
    public void setPage(PanelSettings page) {
        this.page = page;
    }

    public PanelSettings getBody() {
        return body;
    }

    public void setBody(PanelSettings body) {
        this.body = body;
    }

    public ContentPanelSettings getHeader() {
        return header;
    }

    public void setHeader(ContentPanelSettings header) {
        this.header = header;
    }

    public ContentPanelSettings getMenu() {
        return menu;
    }

    public void setMenu(ContentPanelSettings menu) {
        this.menu = menu;
    }

    public ContentPanelSettings getNavigation() {
        return navigation;
    }

    public void setNavigation(ContentPanelSettings navigation) {
        this.navigation = navigation;
    }

    public ContentPanelSettings getTitle() {
        return title;
    }

    public void setTitle(ContentPanelSettings title) {
        this.title = title;
    }

    public ContentPanelSettings getFootnotes() {
        return footnotes;
    }

    public void setFootnotes(ContentPanelSettings footnotes) {
        this.footnotes = footnotes;
    }

    public ContentPanelSettings getFooter() {
        return footer;
    }

    public void setFooter(ContentPanelSettings footer) {
        this.footer = footer;
    }

    public SidebarSettings getLeftSidebar() {
        return leftSidebar;
    }

    public void setLeftSidebar(SidebarSettings leftSidebar) {
        this.leftSidebar = leftSidebar;
    }

    public SidebarSettings getRightSidebar() {
        return rightSidebar;
    }

    public void setRightSidebar(SidebarSettings rightSidebar) {
        this.rightSidebar = rightSidebar;
    }

    public String getPageAlignment() {
        return pageAlignment;
    }

    public void setPageAlignment(String pageAlignment) {
        this.pageAlignment = pageAlignment;
    }

    public MenuSettings getHmenu() {
        return hmenu;
    }

    public void setHmenu(MenuSettings hmenu) {
        this.hmenu = hmenu;
    }

    public Boolean getPieNG() {
        return PieNG;
    }

    public void setPieNG(Boolean pieNG) {
        PieNG = pieNG;
    }

    @Deprecated
    public Boolean getUseScriptaculous() {
        return useScriptaculous;
    }

    @Deprecated
    public void setUseScriptaculous(Boolean useScriptaculous) {
        this.useScriptaculous = useScriptaculous;
    }

    public Boolean getRemoveDashboard() {
        return removeDashboard;
    }

    public void setRemoveDashboard(Boolean removeDashboard) {
        this.removeDashboard = removeDashboard;
    }

    public Boolean getRemoveSpace() {
        return removeSpace;
    }

    public void setRemoveSpace(Boolean removeSpace) {
        this.removeSpace = removeSpace;
    }

    public Boolean getRemoveHome() {
        return removeHome;
    }

    public void setRemoveHome(Boolean removeHome) {
        this.removeHome = removeHome;
    }

    public String getCustomCSS() {
        return customCSS;
    }

    public void setCustomCSS(String customCSS) {
        this.customCSS = customCSS;
    }

    public String getIeCSS() {
        return ieCSS;
    }

    public void setIeCSS(String ieCSS) {
        this.ieCSS = ieCSS;
    }


    public PanelSettings getContent() {
        return content;
    }

    public void setContent(PanelSettings content) {
        this.content = content;
    }

    public SliderSettings getLeftSlider() {
        return leftSlider;
    }

    public void setLeftSlider(SliderSettings leftSlider) {
        this.leftSlider = leftSlider;
    }

    public SliderSettings getRightSlider() {
        return rightSlider;
    }

    public void setRightSlider(SliderSettings rightSlider) {
        this.rightSlider = rightSlider;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getPrintableLayout() {
        return printableLayout;
    }

    public void setPrintableLayout(String printableLayout) {
        this.printableLayout = printableLayout;
    }

    public Boolean getMergeCSS() {
        return mergeCSS;
    }

    public void setMergeCSS(Boolean mergeCSS) {
        this.mergeCSS = mergeCSS;
    }

    public Boolean getUsePanelCSS() {
        return usePanelCSS;
    }

    public void setUsePanelCSS(Boolean usePanelCSS) {
        this.usePanelCSS = usePanelCSS;
    }

    public Boolean getUseInbuiltCSS() {
        return useInbuiltCSS;
    }

    public void setUseInbuiltCSS(Boolean useInbuiltCSS) {
        this.useInbuiltCSS = useInbuiltCSS;
    }

    public Boolean getShowDebug() {
        return showDebug;
    }

    public void setShowDebug(Boolean showDebug) {
        this.showDebug = showDebug;
    }

    public Boolean getShowVersion() {
        return this.showVersion;
    }

    public void setShowVersion(Boolean showVersion) {
        this.showVersion = showVersion;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getHtmltag() {
        return htmltag;
    }

    public void setHtmltag(String htmltag) {
        this.htmltag = htmltag;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    /**
     * A null here is replaced with an empty Permissions at the start of the next overlay or
     * underlay.
     */
    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public String getImportCSS() {
        return importCSS;
    }

    public void setImportCSS(String importCSS) {
        this.importCSS = importCSS;
    }

    public String getPragma() {
        return pragma;
    }

    public void setPragma(String pragma) {
        this.pragma = pragma;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getFavicon() {
        return favicon;
    }

    public void setFavicon(String favicon) {
        this.favicon = favicon;
    }

    public Boolean getMetaKeywords() {
        return metaKeywords;
    }

    public void setMetaKeywords(Boolean metaKeywords) {
        this.metaKeywords = metaKeywords;
    }

    public Boolean getMetaDescription() {
        return metaDescription;
    }

    public void setMetaDescription(Boolean metaDescription) {
        this.metaDescription = metaDescription;
    }

    public Boolean getMetaAuthor() {
        return metaAuthor;
    }

    public void setMetaAuthor(Boolean metaAuthor) {
        this.metaAuthor = metaAuthor;
    }

    public Boolean getRobotsDirectory() {
        return robotsDirectory;
    }

    public void setRobotsDirectory(Boolean robotsDirectory) {
        this.robotsDirectory = robotsDirectory;
    }

    public Boolean getRobotsIndex() {
        return robotsIndex;
    }

    public void setRobotsIndex(Boolean robotsIndex) {
        this.robotsIndex = robotsIndex;
    }

    public Boolean getRobotsFollow() {
        return robotsFollow;
    }

    public void setRobotsFollow(Boolean robotsFollow) {
        this.robotsFollow = robotsFollow;
    }

    public Boolean getRobotsArchive() {
        return robotsArchive;
    }

    public void setRobotsArchive(Boolean robotsArchive) {
        this.robotsArchive = robotsArchive;
    }

    public Boolean getRobotsSnippet() {
        return robotsSnippet;
    }

    public void setRobotsSnippet(Boolean robotsSnippet) {
        this.robotsSnippet = robotsSnippet;
    }

    public Boolean getMinorEdit() {
        return minorEdit;
    }

    public void setMinorEdit(Boolean minorEdit) {
        this.minorEdit = minorEdit;
    }

    public Boolean getUseAtlassianCSS() {
        return useAtlassianCSS;
    }

    public void setUseAtlassianCSS(Boolean useAtlassianCSS) {
        this.useAtlassianCSS = useAtlassianCSS;
    }

    @Deprecated
    public Boolean getUseJquery() {
        return this.useJquery;
    }

    @Deprecated
    public void setUseJquery(Boolean  useJquery) {
        this.useJquery = useJquery;
    }

    public Boolean getUseLazyLoad() {
        return this.useLazyLoad;
    }

    public void setUseLazyLoad(Boolean  useLazyLoad) {
        this.useLazyLoad = useLazyLoad;
    }

    @Deprecated
    public Boolean getUseLabelsJS() {
        return this.useLabelsJS;
    }

    @Deprecated
    public void setUseLabelsJS(Boolean  useLabelsJS) {
        this.useLabelsJS = useLabelsJS;
    }


    public Boolean getUseFirebugLite() {
        return this.useFirebugLite;
    }

    public void setUseFirebugLite(Boolean  useFirebugLite) {
        this.useFirebugLite = useFirebugLite;
    }

    public String getIeCSSconditional() {
        return ieCSSconditional;
    }

    public void setIeCSSconditional(String ieCSSconditional) {
        this.ieCSSconditional = ieCSSconditional;
    }

    public String getJs() {
        return js;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public Boolean getShowComments() {
        return showComments;
    }

    public void setShowComments(Boolean showComments) {
        this.showComments = showComments;
    }

    @Deprecated
    public Boolean getUseTabCSS() {
        return this.useTabCSS;
    }

    @Deprecated
    public void setUseTabCSS(Boolean  useTabCSS) {
        this.useTabCSS = useTabCSS;
    }

    public Boolean getUseMenuJS() {
        return useMenuJS;
    }

    public void setUseMenuJS(Boolean useMenuJS) {
        this.useMenuJS = useMenuJS;
    }

    public Boolean getUseOpensearch() {
        return useOpensearch;
    }

    public void setUseOpensearch(Boolean useOpensearch) {
        this.useOpensearch = useOpensearch;
    }

    public String getBreadcrumbSeparator() {
        return breadcrumbSeparator;
    }

    public void setBreadcrumbSeparator(String breadcrumbSeparator) {
        this.breadcrumbSeparator = breadcrumbSeparator;
    }

    public String getBreadcrumbPrefix() {
        return breadcrumbPrefix;
    }

    public void setBreadcrumbPrefix(String breadcrumbPrefix) {
        this.breadcrumbPrefix = breadcrumbPrefix;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect this layout and later
     * merges. It is null when no resources were ever supplied.
     */
    public HashMap<String, LayoutResource> getResources() {
        return resources;
    }

    /**
     * Stores the given map itself. A later overlay puts into that same map and a later underlay
     * removes from it.
     */
    public void setResources(HashMap<String, LayoutResource> resources) {
        this.resources = resources;
    }

    public Boolean getUseCustomHtmlHead() {
        return useCustomHtmlHead;
    }

    public void setUseCustomHtmlHead(Boolean useCustomHtmlHead) {
        this.useCustomHtmlHead = useCustomHtmlHead;
    }

    public Boolean getUseCustomHtmlBody() {
        return useCustomHtmlBody;
    }

    public void setUseCustomHtmlBody(Boolean useCustomHtmlBody) {
        this.useCustomHtmlBody = useCustomHtmlBody;
    }

    public Boolean getUseCustomHtmlFoot() {
        return useCustomHtmlFoot;
    }

    public void setUseCustomHtmlFoot(Boolean useCustomHtmlFoot) {
        this.useCustomHtmlFoot = useCustomHtmlFoot;
    }

    public String getCustomHtmlHead() {
        return customHtmlHead;
    }

    public void setCustomHtmlHead(String customHtmlHead) {
        this.customHtmlHead = customHtmlHead;
    }

    public String getCustomHtmlBody() {
        return customHtmlBody;
    }

    public void setCustomHtmlBody(String customHtmlBody) {
        this.customHtmlBody = customHtmlBody;
    }

    public String getCustomHtmlFoot() {
        return customHtmlFoot;
    }

    public void setCustomHtmlFoot(String customHtmlFoot) {
        this.customHtmlFoot = customHtmlFoot;
    }

    public Boolean getConcatenateParentCustomHtmlHead() {
        return concatenateParentCustomHtmlHead;
    }

    public void setConcatenateParentCustomHtmlHead(Boolean concatenateParentCustomHtmlHead) {
        this.concatenateParentCustomHtmlHead = concatenateParentCustomHtmlHead;
    }

    public Boolean getConcatenateParentCustomHtmlBody() {
        return concatenateParentCustomHtmlBody;
    }

    public void setConcatenateParentCustomHtmlBody(Boolean concatenateParentCustomHtmlBody) {
        this.concatenateParentCustomHtmlBody = concatenateParentCustomHtmlBody;
    }

    public Boolean getConcatenateParentCustomHtmlFoot() {
        return concatenateParentCustomHtmlFoot;
    }

    public void setConcatenateParentCustomHtmlFoot(Boolean concatenateParentCustomHtmlFoot) {
        this.concatenateParentCustomHtmlFoot = concatenateParentCustomHtmlFoot;
    }

    public ContentPanelSettings getLeftAdbar() {
        return leftAdbar;
    }

    /**
     * Like the other panel setters, null is allowed and is turned into an empty
     * ContentPanelSettings by the next merge.
     */
    public void setLeftAdbar(ContentPanelSettings leftAdbar) {
        this.leftAdbar = leftAdbar;
    }

    public ContentPanelSettings getRightAdbar() {
        return rightAdbar;
    }

    public void setRightAdbar(ContentPanelSettings rightAdbar) {
        this.rightAdbar = rightAdbar;
    }

    /**
     * Returns -1 until setVersion is called; no merge or update changes it.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Raw list. After overlay or duplicate it may be the same instance another layout holds, so
     * modifying it changes both layouts.
     */
    public List getSwitchableLayouts() {
        return switchableLayouts;
    }

    /**
     * Stores the caller's list without copying; underlay later compares against it with
     * List.equals.
     */
    public void setSwitchableLayouts(List switchableLayouts) {
        this.switchableLayouts = switchableLayouts;
    }

}

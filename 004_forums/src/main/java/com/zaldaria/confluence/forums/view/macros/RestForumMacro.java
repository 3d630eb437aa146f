/*
 * Renders the main forum macro for one page and its space. Colour defaults are written into the
 * caller's parameter map, and the remaining parameters are read with preference-based defaults.
 * The page comes from the page parameter or, failing that, from the rendering context. Page, space
 * key and view permission are then checked in that order, and the first failure returns an error
 * fragment. Only after all checks pass is a forum-view analytics event reported and the template
 * rendered with the page, body, preferences, display options and the edit and read-only-mode
 * flags.
 */
package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.ForumPrefsManager;
import com.zaldaria.confluence.forums.service.analytic.event.AnalyticStrategy;
import com.zaldaria.confluence.forums.view.macros.aggregator.MacroServiceAggregator;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public class RestForumMacro extends AbstractForumMacro {

    public static final String PARAM_PAGE_SPACE     = "pageAndSpace";
    public static final String BACKGROUND_COLOR     = "backgroundColor";
    public static final String TEXT_COLOR           = "textColor";
    public static final String PARAM_PAGE           = "page";
    public static final String PARAM_TEMPLATE_PAGE_ID = "templatePageId";
    public static final String PARAM_BODY           = "body";
    public static final String PARAM_PREFS          = "prefs";
    public static final String PARAM_STICKY_ON_TOP  = "stickyOnTop";
    public static final String PARAM_NEW_TOPIC_LABEL = "createTopicLabel";
    public static final String PARAM_PAGE_SIZE      = "pageSize";
    public static final String PARAM_RECURSE        = "recurse";
    public static final String PARAM_EXCERPT        = "showExcerpt";
    public static final String FORUM_SUMMARY_NOTIFICATION = "forumSummaryNotification";
    private static final String REST_FORUM_MACRO_TEMPLATE  = "forum/templates/vm/rest-forum-macro.vm";
    private static final String IS_VIEW_MODE_ONLY = "isViewModeOnly";
    private static final String IS_DC_IN_READ_ONLY_MODE = "isDcInReadOnlyMode";

    private final ForumPrefsManager forumPrefsManager;
    private final ForumManager forumManager;
    private final AnalyticStrategy analyticStrategy;
    private final SpacePermissionManager spacePermissionManager;
    private final SpaceManager spaceManager;
    private final AccessModeService accessModeService;

    public RestForumMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                          MacroServiceAggregator macroServiceAggregator,
                          ForumPrefsManager forumPrefsManager, ForumManager forumManager,
                          AnalyticStrategy analyticStrategy,
                          SpacePermissionManager spacePermissionManager,
                          SpaceManager spaceManager,
                          AccessModeService accessModeService) {
        super(licensingSupport, macroServiceAggregator);
        this.forumManager = forumManager;
        this.forumPrefsManager = forumPrefsManager;
        this.analyticStrategy = analyticStrategy;
        this.spacePermissionManager = spacePermissionManager;
        this.spaceManager = spaceManager;
        this.accessModeService = accessModeService;
    }

    @Override
    public String executeInternal(Map<String, String> parameters, String body, ConversionContext context) {
        // Mutates the caller's map so later reads see the defaults. defaultIfNull replaces only a
        // missing value, so an empty colour stays empty, and the later getParam call then returns
        // null for it.
        parameters.put(BACKGROUND_COLOR, (String) ObjectUtils.defaultIfNull(parameters.get(BACKGROUND_COLOR), "#4a6785"));
        parameters.put(TEXT_COLOR, (String) ObjectUtils.defaultIfNull(parameters.get(TEXT_COLOR), "#ffffff"));
        // Read once per render and passed unchanged to the template.
        boolean forumSummaryNotification = forumManager.getForumSummaryNotification();
        String pageParam         = getParam(PARAM_PAGE, parameters);
        String templatePageId    = getParam(PARAM_TEMPLATE_PAGE_ID, parameters);
        String backgroundColorParam = getParam(BACKGROUND_COLOR, parameters);
        String textColorParam = getParam(TEXT_COLOR, parameters);
        // Sticky sorting defaults to the stored sort preference, so an unset parameter follows
        // whatever that preference is at render time.
        boolean sortStickyOnTop  = getBooleanParam(PARAM_STICKY_ON_TOP, parameters, defaultSortStickyOnTop());
        // Page size defaults to 20; a non-numeric value throws NumberFormatException out of the
        // render.
        int pageSize             = getIntParam(PARAM_PAGE_SIZE, parameters, 20);
        boolean recurse          = getBooleanParam(PARAM_RECURSE, parameters, false);
        boolean excerpt          = getBooleanParam(PARAM_EXCERPT, parameters, true);
        // Parsing runs even when the page parameter is null, and the parser receives that null as
        // it is.
        PageSpaceParam pageSpaceParam = getParamsParser().parsePageSpaceFrom(pageParam, context);
        // An error is returned only when a page was actually named and could not be resolved to
        // both a page and a space key; a blank page parameter falls through to the context lookup
        // below.
        if (!pageSpaceParam.hasPageAndSpaceKey() && StringUtils.isNotBlank(pageParam)) {
            return getErrorMessage(context, "com.zaldaria.confluence.restforum.macro.no.such.page", pageParam);
        }

        pageSpaceParam = getPageSpaceParam(pageSpaceParam, context);
        // A null or blank result means every check passed; otherwise it is the error fragment to
        // show.
        String validationMessage = validatePageAndSpaceParams(context, pageSpaceParam);
        if (StringUtils.isNotBlank(validationMessage)) {
            return validationMessage;
        }
        // Reached only for valid, permitted views, so rejected renders are not counted.
        analyticStrategy.reportEventAnalytics(context, "Forum-Action", "Forum-Viewed");

        // isViewModeOnly is checked against the forum's target space, not the space of the page
        // being rendered.
        return resolveTemplate(getRenderedTemplateLocation()).withContext(VelocityContextBuilder.contextBuilder()
            .put(PARAM_PAGE_SPACE, pageSpaceParam)
            .put(PARAM_BODY, body)
            .put(PARAM_PREFS, forumPrefsManager.getDefaultForumPrefs())
            .put(PARAM_NEW_TOPIC_LABEL, getText("com.zaldaria.confluence.restforum.macro.new.topic.label"))
            .put(PARAM_STICKY_ON_TOP, sortStickyOnTop)
            .put(PARAM_PAGE_SIZE, pageSize)
            .put(PARAM_RECURSE, recurse)
            .put(PARAM_EXCERPT, excerpt)
            .put(BACKGROUND_COLOR, backgroundColorParam)
            .put(PARAM_TEMPLATE_PAGE_ID, templatePageId)
            .put(IS_VIEW_MODE_ONLY, hasUserReadOnlyPermission(pageSpaceParam.getSpaceKey()))
            .put(FORUM_SUMMARY_NOTIFICATION, forumSummaryNotification)
            .put(TEXT_COLOR, textColorParam)
            .put(IS_DC_IN_READ_ONLY_MODE, isDcInReadOnlyMode()));

    }

    /**
     * Reflects whether the instance is in read-only access mode, independent of the current user's
     * own permissions.
     */
    private boolean isDcInReadOnlyMode() {
        return accessModeService.isReadOnlyAccessModeEnabled();
    }

    /**
     * True whenever the current user lacks the EDITSPACE permission on the space looked up by the
     * given key.
     */
    private boolean hasUserReadOnlyPermission(final String spaceKey) {
        return !spacePermissionManager.hasPermission("EDITSPACE",
                spaceManager.getSpace(spaceKey),
                AuthenticatedUserThreadLocal.get());
    }

    /**
     * Checks stop at the first failure, and the permission check uses the resolved page, so it
     * runs only once a page and a space key are known. Returns null when all checks pass.
     */
    private String validatePageAndSpaceParams(ConversionContext context, PageSpaceParam pageSpaceParam) {
        // we don't have page param when we need to get page from current context, but return with error message anyway
        if (!pageSpaceParam.hasPage()) {
            return getErrorMessage(context, "com.zaldaria.confluence.restforum.macro.page.required");
        }
        else if (!pageSpaceParam.hasSpaceKey()) {
            return getErrorMessage(context, "com.zaldaria.confluence.restforum.macro.space.required");
        }
        else if (!hasViewPermissions(getCurrentUser(), pageSpaceParam.getPage())) {
            return getErrorMessage(context, "com.zaldaria.confluence.restforum.macro.no.permission");
        }
        return null;
    }

    private PageSpaceParam getPageSpaceParam(PageSpaceParam pageSpaceParam, ConversionContext context) {
        // Keeps a fully resolved parameter; otherwise it is replaced as a whole by the page and
        // space of the rendering context.
        return pageSpaceParam.hasPageAndSpaceKey() ?
            pageSpaceParam : getParamsParser().parsePageSpaceFrom(context);
    }

    @Override
    public Macro.BodyType getBodyType() { 	return Macro.BodyType.RICH_TEXT; }

    @Override
    public Macro.OutputType getOutputType() { 	return Macro.OutputType.BLOCK; }

    @Override
    protected String getRenderedTemplateLocation() {
        return REST_FORUM_MACRO_TEMPLATE;
    }

    /**
     * Reads the preference on each render rather than keeping it.
     */
    private boolean defaultSortStickyOnTop() {
        return forumPrefsManager.getSortPrefs().getStickyOnTop();
    }

}

/*
 * Renders the page breadcrumb trail as an HTML ordered list, shaped by the current layout. It
 * filters Confluence's breadcrumbs, inserts any parent spaces recorded in space metadata, and
 * collapses older page ancestors behind an ellipsis link. The finished HTML is cached in the
 * render's builder data, so later invocations in the same render reuse it.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.PageBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BreadcrumbsMacro extends BuilderMacro {
    private static final String PARENT_SPACE_METADATA_NAME = "metadata.Parent";
    /**
     * Builder-data key for the cached list HTML; the surrounding span is not part of the cached
     * value.
     */
    private static final String BREADCRUMBS = "zaldaria.builder.breadcrumbs";

    private SubRenderer subRenderer;

    private LayoutManager layoutManager;

    public void setLayoutManager(LayoutManager lm) {
        layoutManager = lm;
    }

    public void setSubRenderer(SubRenderer sr) {
        subRenderer = sr;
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
     * Gets the title of the specific breadcrumb.
     * For breadcrumbs other than page breadcrumbs the title is resolved as a text key where possible.
     * @param crumb Confluence breadcrumb to extract title of
     * @return The resolved text for non-page breadcrumbs if available, otherwise the breadcrumb's own title.
     */
    private String getCrumbTitle(Breadcrumb crumb) {
        // Page breadcrumb titles are real page names. Other titles are treated as i18n keys and
        // replaced when getText resolves them.
        if (!(crumb instanceof PageBreadcrumb) && getText(crumb.getTitle()) != null) {
            return getText(crumb.getTitle());
        }
        return crumb.getTitle();
    }

    private String generateCrumb(Breadcrumb crumb, String classes, String separator) {
        final StringBuffer output = new StringBuffer();

        output.append("<li class=\"breadcrumb ");
        output.append(classes);
        output.append(" ");
        // Add the simple class name of the breadcrumb type as a CSS class
        String[] classname = crumb.getClass().getName().split("\\.");
        output.append(classname[classname.length - 1].toLowerCase());
        output.append("\">");

        // A crumb without a target is rendered as plain text. A target is prefixed with the web
        // app context path.
        if (crumb.getTarget() != null) {
            output.append("<a href=\"");
            output.append(bootstrapManager.getWebAppContextPath());
            output.append(crumb.getTarget());
            output.append("\">");
        }
        output.append(HtmlUtil.htmlEncode(getCrumbTitle(crumb)));
        if (crumb.getTarget() != null)
            output.append("</a>");

        output.append(separator);

        output.append("</li>");
        return output.toString();
    }

    /*
		 * Adds the chain of parent spaces configured in the space metadata ahead of the given space,
		 * outermost parent first.
		 */
    private void addParentSpace(ArrayList breadcrumbs, Space space) {
        addParentSpace(breadcrumbs, space, new HashSet());
    }

    @SuppressWarnings("unchecked")
    private void addParentSpace(ArrayList breadcrumbs, Space space, Set visited) {
        visited.add(space.getKey());
        MetadataManager mm = MetadataManager.getInstance();

        String parentSpaceKey = mm.getParentSpacekey(space);

        if (parentSpaceKey == null || parentSpaceKey.length() == 0)
            return;

        Space parentSpace = spaceManager.getSpace(parentSpaceKey);

        if (parentSpace == null || visited.contains(parentSpace.getKey()))
            return;

        addParentSpace(breadcrumbs, parentSpace, visited);
        breadcrumbs.add(new SpaceBreadcrumb(parentSpace));
    }

    @SuppressWarnings("unchecked")
    private String addToEllipsisTooltip(String tooltip, String separator, Breadcrumb crumb) {
        // Prepends, because the caller walks from the last crumb backwards, so the tooltip ends up
        // in trail order: hiding Y then X gives "X sep Y".
        if (tooltip.length() > 0)
            tooltip = separator + tooltip;
        tooltip = HtmlUtil.htmlEncode(getCrumbTitle(crumb)) + tooltip;
        return tooltip;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // Reuse the breadcrumbs already built during this render, if any.
        builderPanel(renderContext);
        String breadcrumbsHtml = (String) BuilderUtils.getBuilderData(renderContext, BREADCRUMBS);
        if (breadcrumbsHtml == null) {
            Layout layout = layoutManager.getFlattenedLayout(renderContext);

            if (layout == null)
                layout = layoutManager.getDefaultLayout();

            StringBuffer output = new StringBuffer();
            output.append("<ol class=\"breadcrumbs ellipsis\" id=\"breadcrumbs.list\">");
            // A prefix stored as the literal text "null" is treated the same as no prefix.
            if (layout.getBreadcrumbPrefix() != null && layout.getBreadcrumbPrefix().length() != 0 && !layout.getBreadcrumbPrefix().equals("null")) {
                output.append("<li class=\"breadcrumb prefixbreadcrumb\">");
                output.append(subRenderer.render(layout.getBreadcrumbPrefix(), renderContext));
                output.append(layout.getBreadcrumbSeparator());
                output.append("</li>");
            }

            GlobalHelper helper = getGlobalHelper(renderContext);
            String ellipsisTooltip = "";

            if (helper != null) {
                List crumbs = helper.getBreadcrumbs();
                ArrayList breadcrumbs = new ArrayList();
                boolean foundHome = false;

                // Create a flat list of breadcrumbs, skipping unwanted crumbs
                // and inserting configured parent spaces.
                for (int i = 0; i < crumbs.size(); i++) {
                    Breadcrumb crumb = (Breadcrumb) crumbs.get(i);

                    // The following crumbs are unwanted.
                    if ((crumb instanceof DashboardBreadcrumb && layout.getRemoveDashboard())
                            || ((crumb instanceof SpaceBreadcrumb && layout.getRemoveSpace()))
                            || (crumb instanceof PageBreadcrumb && layout.getRemoveHome() && !foundHome)) {

                        // Only remove the first page breadcrumb (home page).
                        if (crumb instanceof PageBreadcrumb)
                            foundHome = true;

                        continue;
                    }

                    // Add any parent space.
                    if (crumb instanceof SpaceBreadcrumb) {
                        String target = crumb.getTarget();

                        if (target != null) {
                            // Strips everything through "display/" and then from the next slash
                            // on, e.g. "/display/DEV/Home" gives "DEV".
                            String spaceKey = target.replaceAll("/(.(?!display))*display/", "").replaceAll("/.*", "");
                            Space space = spaceManager.getSpace(spaceKey);

                            if (space != null)
                                addParentSpace(breadcrumbs, space);
                        }
                    }

                    breadcrumbs.add(crumb);
                }

                // Counts down across page ancestors from the end of the trail; the first crumb and
                // the last one are never counted.
                int numberOfVisibleAncestors = settingsManager.getGlobalSettings().getNumberOfBreadcrumbAncestors();
                int i = breadcrumbs.size();
                boolean hasNext = false;
                // The breadcrumbs are built from last to first, so reverse the list later on.
                ArrayList listItems = new ArrayList();
                boolean forceExpansion = "true".equalsIgnoreCase((String) parameters.get("forceexpansion"));

                while (-1 < --i) {
                    Breadcrumb crumb = (Breadcrumb) breadcrumbs.get(i);
                    StringBuffer classes = new StringBuffer();

                    // Worked example with a limit of 2 and the trail Space, P1, P2, P3, Current:
                    // P3 stays, P2 and P1 are hidden, and the tooltip reads "P1 sep P2". The
                    // ellipsis is added only when the count hits exactly 0, so it is emitted once.
                    // After the reversal it lands right after the hidden run.
                    if (i > 0 && hasNext && crumb instanceof PageBreadcrumb) {

                        if (--numberOfVisibleAncestors < 1) {
                            ellipsisTooltip = addToEllipsisTooltip(ellipsisTooltip, layout.getBreadcrumbSeparator(), crumb);
                            // With forceexpansion the tooltip still builds, but no crumb is hidden
                            // and no ellipsis link is emitted.
                            if (!forceExpansion) {
                                classes.append("breadcrumbsExpansion ");

                                if (numberOfVisibleAncestors == 0)
                                    listItems.add("<li class=\"breadcrumb breadcrumbsEllipsis breadcrumb" + String.valueOf(i) + "\"><a href=\"javascript:void(document.getElementById('breadcrumbs.list').className = 'breadcrumbs expanded');\" title=\"%ellipsisTooltip%\">&hellip;</a>" + layout.getBreadcrumbSeparator() + "</li>");
                            }
                        }
                    }

                    // The first crumb handled is the end of the trail; it gets the "last" class
                    // and no separator.
                    if (!hasNext) {
                        classes.append("last ");
                    }

                    classes.append("breadcrumb");
                    classes.append(String.valueOf(i));

                    listItems.add(generateCrumb(crumb, classes.toString(), hasNext ? layout.getBreadcrumbSeparator() : ""));
                    hasNext = true;
                }

                Collections.reverse(listItems);

                for (Iterator iterator = listItems.iterator(); iterator.hasNext(); ) {
                    String s = (String) iterator.next();
                    output.append(s);
                }
            }

            output.append("</ol>");

            breadcrumbsHtml = output.toString();
            // The placeholder is replaced only here because the tooltip keeps growing after the
            // ellipsis item is written.
            breadcrumbsHtml = breadcrumbsHtml.replace("%ellipsisTooltip%", ellipsisTooltip);

            // Cache the result for later use during this render.
            BuilderUtils.setBuilderData(renderContext, BREADCRUMBS, breadcrumbsHtml);
        }

        return "<span class=\"breadcrumbs\">" + breadcrumbsHtml + "</span>";
    }
}

// Stand-in for the host: what templates and macros ask about the screen being drawn: its action,
// page, space, label and trail of breadcrumbs. Without an action, the screen is the page the
// host's console is on.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.PageBreadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;
import host.Console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlobalHelper {
    private final ConfluenceActionSupport action;
    private Label label;

    public GlobalHelper() { this(null); }

    public GlobalHelper(ConfluenceActionSupport action) { this.action = action; }

    public ConfluenceActionSupport getAction() { return action; }

    public AbstractPage getPage() {
        if (action == null) return Console.currentPage;
        return action instanceof PageAware ? ((PageAware) action).getPage() : null;
    }

    public Space getSpace() {
        if (action instanceof AbstractSpaceAction) return ((AbstractSpaceAction) action).getSpace();
        if (action instanceof AbstractPageAction) return ((AbstractPageAction) action).getSpace();
        AbstractPage page = getPage();
        return page == null ? null : page.getSpace();
    }

    public String getSpaceKey() {
        if (action instanceof AbstractSpaceAction) return ((AbstractSpaceAction) action).getSpaceKey();
        Space space = getSpace();
        return space == null ? null : space.getKey();
    }

    /** The label the screen shows content of; null on other screens. */
    public Label getLabel() { return label; }

    public void setLabel(Label label) { this.label = label; }

    /**
     * The trail from the dashboard down to the screen: the action's own breadcrumb when it has
     * one, else the page's or space's.
     */
    public List<Breadcrumb> getBreadcrumbs() {
        Breadcrumb crumb;
        if (action instanceof BreadcrumbAware) crumb = ((BreadcrumbAware) action).getBreadcrumb();
        else if (getPage() != null) crumb = new PageBreadcrumb(getPage());
        else if (getSpace() != null) crumb = new SpaceBreadcrumb(getSpace());
        else crumb = new DashboardBreadcrumb();
        List<Breadcrumb> trail = new ArrayList<>();
        for (; crumb != null; crumb = crumb.getParent()) trail.add(crumb);
        Collections.reverse(trail);
        return trail;
    }
}

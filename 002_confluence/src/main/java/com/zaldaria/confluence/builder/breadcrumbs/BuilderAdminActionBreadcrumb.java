package com.zaldaria.confluence.builder.breadcrumbs;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.DashboardBreadcrumb;

/**
 * Breadcrumb of a builder administration screen outside any space: the screen itself, under the
 * dashboard. It carries no link, as it names the page being shown.
 */
public class BuilderAdminActionBreadcrumb implements Breadcrumb {
    private final ConfluenceActionSupport action;

    public BuilderAdminActionBreadcrumb(ConfluenceActionSupport action) {
        this.action = action;
    }

    public String getTitle() {
        return action.getActionName();
    }

    public String getTarget() {
        return null;
    }

    public Breadcrumb getParent() {
        return new DashboardBreadcrumb();
    }
}

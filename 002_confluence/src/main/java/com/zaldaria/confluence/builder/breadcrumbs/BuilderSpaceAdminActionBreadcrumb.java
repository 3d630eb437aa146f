package com.zaldaria.confluence.builder.breadcrumbs;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.SpaceBreadcrumb;

/**
 * Breadcrumb of a builder administration screen of one space: the screen itself, under that
 * space. It carries no link, as it names the page being shown.
 */
public class BuilderSpaceAdminActionBreadcrumb implements Breadcrumb {
    private final ConfluenceActionSupport action;
    private final Space space;

    public BuilderSpaceAdminActionBreadcrumb(ConfluenceActionSupport action, Space space) {
        this.action = action;
        this.space = space;
    }

    public String getTitle() {
        return action.getActionName();
    }

    public String getTarget() {
        return null;
    }

    public Breadcrumb getParent() {
        return new SpaceBreadcrumb(space);
    }
}

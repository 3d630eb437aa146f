/*
 * Abstract base for builder admin actions that may run with or without a space, choosing the
 * breadcrumb to match.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.breadcrumbs.BuilderAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.breadcrumbs.BuilderSpaceAdminActionBreadcrumb;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAdminAction;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;

/**
 * Parent action for all the silk builder admin actions
 */
public abstract class BuilderSpaceAdminAction extends AbstractSpaceAdminAction implements BreadcrumbAware {


    /**
     * With no space set, falls back to the site-level admin breadcrumb; otherwise builds one that
     * includes the space.
     */
    public Breadcrumb getBreadcrumb() {

        if (space == null) {
            return new BuilderAdminActionBreadcrumb(this);
        }
        return new BuilderSpaceAdminActionBreadcrumb(this, space);
    }

    public boolean isSpaceRequired() {
        return false;
    }

}

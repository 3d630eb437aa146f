// Stand-in for the host: an action that says where its screen is in the trail of breadcrumbs.
package com.atlassian.confluence.util.breadcrumbs;

public interface BreadcrumbAware {
    Breadcrumb getBreadcrumb();
}

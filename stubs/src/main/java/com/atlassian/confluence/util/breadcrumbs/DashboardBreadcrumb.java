// Stand-in for the host: the top of every trail, the dashboard.
package com.atlassian.confluence.util.breadcrumbs;

public class DashboardBreadcrumb implements Breadcrumb {
    public String getTitle() { return "Dashboard"; }

    public String getTarget() { return "/dashboard.action"; }

    public Breadcrumb getParent() { return null; }
}

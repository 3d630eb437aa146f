// Stand-in for the host: a space in the trail, linking to its home, under the dashboard.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.spaces.Space;

public class SpaceBreadcrumb implements Breadcrumb {
    private final Space space;

    public SpaceBreadcrumb(Space space) { this.space = space; }

    public String getTitle() { return space.getName(); }

    public String getTarget() { return space.getUrlPath(); }

    public Breadcrumb getParent() { return new DashboardBreadcrumb(); }
}

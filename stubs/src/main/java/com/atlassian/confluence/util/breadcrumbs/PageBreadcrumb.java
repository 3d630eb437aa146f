// Stand-in for the host: a page or blog post in the trail, under its parent page or else its space.
package com.atlassian.confluence.util.breadcrumbs;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

public class PageBreadcrumb implements Breadcrumb {
    private final AbstractPage page;

    public PageBreadcrumb(AbstractPage page) { this.page = page; }

    public String getTitle() { return page.getTitle(); }

    public String getTarget() { return page.getUrlPath(); }

    public Breadcrumb getParent() {
        if (page instanceof Page && ((Page) page).getParent() != null) return new PageBreadcrumb(((Page) page).getParent());
        return page.getSpace() == null ? new DashboardBreadcrumb() : new SpaceBreadcrumb(page.getSpace());
    }
}

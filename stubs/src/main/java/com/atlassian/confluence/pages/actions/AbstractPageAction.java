// Stand-in for the host: the base of the host's actions on one page or blog post, named by pageId.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;

public abstract class AbstractPageAction extends ConfluenceActionSupport implements PageAware {
    private AbstractPage page;
    protected PageManager pageManager;
    protected PermissionManager permissionManager;

    public void setPageManager(PageManager pageManager) { this.pageManager = pageManager; }

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    public void setPageId(long pageId) { setPage(pageManager.getAbstractPage(pageId)); }

    public long getPageId() { return page == null ? 0 : page.getId(); }

    public AbstractPage getPage() { return page; }

    public void setPage(AbstractPage page) { this.page = page; }

    public Space getSpace() { return page == null ? null : page.getSpace(); }

    public String getSpaceKey() { return page == null ? null : page.getSpaceKey(); }

    public boolean isPermitted() {
        return page != null && permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, page);
    }

    public boolean hasAttachFilePermissions() {
        return page != null && permissionManager.hasPermission(getAuthenticatedUser(), Permission.EDIT, page);
    }
}

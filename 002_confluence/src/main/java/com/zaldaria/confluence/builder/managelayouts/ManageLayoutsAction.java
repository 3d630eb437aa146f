package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAdminAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.breadcrumbs.BuilderAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.breadcrumbs.BuilderSpaceAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.plugin.webresource.WebResourceManager;

import java.util.Map;

/**
 * Confluence action class for the "Manage Layouts" admin page, the main admin page for
 * manipulating layouts in spaces.
 * <p/>
 * This action is responsible for rendering an HTML template; the changes made there go through
 * JSON actions that use the {@link LayoutManager}.
 *
 */
public class ManageLayoutsAction extends BuilderSpaceAdminAction {

    private BootstrapManager bootstrapManager;
    private WebResourceManager webResourceManager;
    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    public WebResourceManager getWebResourceManager() {
        return webResourceManager;
    }

    public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Being a site or space administrator is not enough on its own. The manageLayouts permission
     * must also hold for this space key.
     */
    @Override
    public boolean isPermitted() {
        // Layouts can only be managed by the current space or site admin, and only if that permission is set
        return (builderPermissionManager.isConfluenceAdministrator(getRemoteUser()) ||
                builderPermissionManager.isSpaceAdministrator(getRemoteUser(), getSpace())) &&
                builderPermissionManager.hasGlobalPermission(getRemoteUser(), "manageLayouts", getKey());
    }

    @Override
    public String doDefault() {
        // The page is only a template; changes go through the JSON actions, so nothing is loaded
        // here.
        return "success";
    }

    public String getContextPath() {
        return bootstrapManager.getWebAppContextPath();
    }

    /**
     * Fallback order: the current space's home page, then the site home space's home page, then
     * the dashboard. For example, an unknown key with no site home space set gives
     * "/dashboard.action".
     */
    public String getPreviewURL() {
        String home = null;
        Space space = spaceManager.getSpace(key);
        if (space != null) {
            if (space.getHomePage() != null) {
                home = "/pages/viewpage.action?pageId=" + space.getHomePage().getIdAsString();
            }
        } else {
            // Only reached when key names no existing space.
            String spaceKey = getGlobalSettings().getSiteHomePage();
            // In case the site home space key has an invalid value.
            if (spaceKey != null) {
                Space siteHomeSpace = spaceManager.getSpace(spaceKey);
                if (siteHomeSpace != null && siteHomeSpace.getHomePage() != null) {
                    home = "/pages/viewpage.action?pageId=" + siteHomeSpace.getHomePage().getIdAsString();
                }
            }
        }
        if (home == null) {
            return "/dashboard.action";
        } else {
            return home;
        }
    }

    public String getDefaultLayout() {
        return layoutManager.getSpaceLayoutId(key, false);
    }

    /**
     * The layout hierarchy (parent ID to its children) the page shows.
     */
    public Map getHierarchy() {
        return layoutManager.getHierarchy();
    }

    public boolean isBuilderThemed() {
        return BuilderUtils.isBuilderThemed(key);
    }

    @Override
    public Breadcrumb getBreadcrumb() {
        // Without a space, the breadcrumb is the global admin one.
        if (space == null) {
            return new BuilderAdminActionBreadcrumb(this);
        } else {
            return new BuilderSpaceAdminActionBreadcrumb(this, space);
        }
    }
}

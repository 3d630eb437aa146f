/*
 * Abstract base for site-level builder admin actions that exposes layout data from an injected
 * LayoutManager, a breadcrumb built around the action, and the major version of the installed AUI
 * plugin so views can branch on it. Subclasses name their tab through getTab.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.breadcrumbs.BuilderAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Parent action for all the silk builder admin actions
 */
public abstract class BuilderAdminAction extends ConfluenceActionSupport implements BreadcrumbAware {
    protected ThemeManager themeManager;
    protected LayoutManager layoutManager;
    protected Map layoutNames;
    private PluginAccessor pluginAccessor;
    /**
     * Zero means not yet computed; -1 means the plugin is absent or its version did not parse.
     */
    private int auiMajorVersion = 0;

    public Breadcrumb getBreadcrumb() {
        return new BuilderAdminActionBreadcrumb(this);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract String getTab();

    public int getAuiMajorVersion() {
        if (auiMajorVersion == 0) {
            auiMajorVersion = -1;
            Plugin auiPlugin = pluginAccessor.getPlugin("com.atlassian.auiplugin");
            if (auiPlugin != null) {
                try {
                    // Takes the text before the first dot, so a version of 3.5.1 yields 3, while
                    // one of abc throws and leaves -1.
                    auiMajorVersion = Integer.parseInt(StringUtils.substringBefore(auiPlugin.getPluginInformation().getVersion(), "."));
                } catch (NumberFormatException e) {
                }
            }
        }
        return auiMajorVersion;
    }

    /**
     * An unknown version (-1) also counts as AUI 2.
     */
    public boolean isAui2() {
        return getAuiMajorVersion() < 3;
    }

    /**
     * Cached for the action's lifetime, while getHierarchy asks the manager on every call.
     */
    public Map getLayoutNames() {
        if (layoutNames == null) {
            layoutNames = layoutManager.getLayoutNames();
        }
        return layoutNames;
    }

    public Map getHierarchy() {
        return layoutManager.getHierarchy();
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }
}

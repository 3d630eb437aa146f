/*
 * Supplies data to the theme administration page. It lists the available themes as ThemeData
 * entries (complete key plus name), the layout names, the layout hierarchy, the web app context
 * path and a key set on the request. The theme manager can be injected; when it is not, it is
 * looked up from the container on first use.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.themeadmin.model.ThemeData;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThemeAdminAction extends BuilderAction
{
    private ThemeManager themeManager;
    private String key;
    private HashMap layoutNames;
    private WebResourceManager webResourceManager;

    public WebResourceManager getWebResourceManager()
    {
        return webResourceManager;
    }

    public void setWebResourceManager(WebResourceManager webResourceManager)
    {
        this.webResourceManager = webResourceManager;
    }

    /**
     * Falls back to the container's "themeManager" bean when nothing was injected, and keeps it
     * for later calls.
     */
    private ThemeManager getThemeManager()
    {
        if (themeManager == null)
        {
            themeManager = (ThemeManager) ContainerManager.getComponent("themeManager");
        }
        return themeManager;
    }

    @Override
    public void setThemeManager(ThemeManager themeManager)
    {
        this.themeManager = themeManager;
    }

    public String doDefault()
    {
        return "success";
    }

    public String getContextPath()
    {
        return getBootstrapManager().getWebAppContextPath();
    }

    /**
     * Builds one ThemeData per available theme descriptor, in descriptor order, using its complete
     * key and display name.
     */
    public ArrayList getThemes()
    {
        ArrayList themes = new ArrayList();
        List themeDescriptors = getThemeManager().getAvailableThemeDescriptors();
        Iterator themeDescriptorIterator = themeDescriptors.iterator();
        while (themeDescriptorIterator.hasNext())
        {
            ThemeModuleDescriptor themeModuleDescriptor = (ThemeModuleDescriptor)themeDescriptorIterator.next();
             themes.add(new ThemeData(themeModuleDescriptor.getCompleteKey(), themeModuleDescriptor.getName()));
        }
        return themes;
    }

    /**
     * Fetched once per action instance and cached in the field. getHierarchy, by contrast, asks
     * LayoutManager on every call.
     */
    public HashMap getLayoutNames()
    {
        if (layoutNames == null)
        {
            layoutNames = LayoutManager.getInstance().getLayoutNames();
        }
        return layoutNames;
    }

    public Map getHierarchy()
    {
        return LayoutManager.getInstance().getHierarchy();
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

}

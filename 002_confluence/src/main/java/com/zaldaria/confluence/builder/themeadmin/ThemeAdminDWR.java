/*
 * Serves a theme administration client with spaces, themes, layouts, defaults, permissions,
 * groups, colours and aliases, and applies the edits it sends back. Platform managers are looked
 * up by bean name from the container on first use and cached in fields. setValue,
 * setDefaultLayout, lockDefaultLayout and setGlobalPermission call enforceAdministrator first and
 * throw BuilderException for non-administrators. addAlias and removeAlias return false instead.
 * The pseudo space key "@GLOBAL@" stands for the site-wide dashboard row, "@auto@" marks an unset
 * theme or layout, and "@nochange@" leaves a value as it is.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.aliases.WebuiAliasManager;
import com.zaldaria.confluence.builder.aliases.model.WebuiAlias;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.themeadmin.model.SpaceData;
import com.zaldaria.confluence.builder.themeadmin.model.ThemeData;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class ThemeAdminDWR
{
    private SpaceManager spaceManager;
    private LabelManager labelManager;
    private ThemeManager themeManager;
    private PermissionManager permissionManager;
    private SettingsManager settingsManager;
    private WebResourceManager webResourceManager;

    /**
     * Each manager getter resolves its bean once by name and reuses the cached field afterwards.
     */
    private SpaceManager getSpaceManager()
    {
        if (spaceManager == null)
        {
            spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
        }
        return spaceManager;
    }

    private LabelManager getLabelManager()
    {
        if (labelManager == null)
        {
            labelManager = (LabelManager) ContainerManager.getComponent("labelManager");
        }
        return labelManager;
    }

    private ThemeManager getThemeManager()
    {
        if (themeManager == null)
        {
            themeManager = (ThemeManager) ContainerManager.getComponent("themeManager");
        }
        return themeManager;
    }

    private PermissionManager getPermissionManager()
    {
        if (permissionManager == null)
        {
            permissionManager = (PermissionManager) ContainerManager.getComponent("permissionManager");
        }
        return permissionManager;
    }

    private SettingsManager getSettingsManager()
    {
        if (settingsManager == null)
        {
            settingsManager = (SettingsManager) ContainerManager.getComponent("settingsManager");
        }
        return settingsManager;
    }

    private WebResourceManager getWebResourceManager()
    {
        if (webResourceManager == null)
        {
            webResourceManager = (WebResourceManager) ContainerManager.getComponent("webResourceManager");
        }
        return webResourceManager;
    }

    public ArrayList getSpaces()
    {
        ArrayList spaceDataArray = new ArrayList();
        List spaces = getSpaceManager().getAllSpaces();
        SpaceData spaceData;
        Iterator spaceIterator = spaces.iterator();
        while (spaceIterator.hasNext())
        {
            Space space = (Space)spaceIterator.next();
            spaceData = new SpaceData();
            spaceData.setSelected(true);
            spaceData.setKey(space.getKey());
            spaceData.setName(space.getName());
            spaceData.setType(space.getSpaceType().toString());
            String themeId = getThemeManager().getSpaceThemeKey(space.getKey());
            // An unset theme is shown as "@auto@", the same marker that setValue turns back into
            // null.
            if (themeId == null || themeId.length() == 0)
            {
                themeId = "@auto@";
            }
            spaceData.setThemeId(themeId);
            String layoutId = LayoutManager.getInstance().getSpaceLayoutId(space.getKey(), true);
            if (layoutId == null || layoutId.length() == 0)
            {
                layoutId = "@auto@";
            }
            spaceData.setLayoutId(layoutId);
            // Team labels are reduced to their names for the client.
            List teamLabels = getLabelManager().getTeamLabelsForSpace(space.getKey());
            ArrayList teams = new ArrayList();
            Iterator teamLabelIterator = teamLabels.iterator();
            while (teamLabelIterator.hasNext())
            {
                Label teamLabel = (Label)teamLabelIterator.next();
                teams.add(teamLabel.getName());
            }
            spaceData.setTeams(teams);
            spaceData.setLayoutLock(LayoutManager.getInstance().getSpaceLayoutLock(space.getKey()));
            spaceDataArray.add(spaceData);
        }
        // add the global design
        spaceData = new SpaceData();
        spaceData.setSelected(true);
        spaceData.setKey("@GLOBAL@");
        Settings settings = getSettingsManager().getGlobalSettings();
        // Uses the site title when global settings exist; otherwise the row is named "Dashboard".
        if (settings != null)
        {
            spaceData.setName(settings.getSiteTitle());
        }
        else
        {
            spaceData.setName("Dashboard");
        }
        spaceData.setType("dashboard");
        String themeId = getThemeManager().getGlobalThemeKey();
        if (themeId == null || themeId.length() == 0)
        {
            themeId = "@auto@";
        }
        spaceData.setThemeId(themeId);
        String layoutId = LayoutManager.getInstance().getSpaceLayoutId("@GLOBAL@", true);
        if (layoutId == null || layoutId.length() == 0)
        {
            layoutId = "@auto@";
        }
        spaceData.setLayoutId(layoutId);
        // The global row always gets an empty teams list.
        ArrayList teams = new ArrayList();
        spaceData.setTeams(teams);
        spaceData.setLayoutLock(LayoutManager.getInstance().getSpaceLayoutLock("@GLOBAL@"));
        spaceDataArray.add(spaceData);

        return spaceDataArray;
    }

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

    public HashMap getLayoutNames()
    {
        return LayoutManager.getInstance().getLayoutNames();
    }

    public Map getHierarchy()
    {
        return LayoutManager.getInstance().getHierarchy();
    }

    public void setValue(String spacekey, String prop, String value) throws BuilderException
    {
        enforceAdministrator();

        if ("@GLOBAL@".equalsIgnoreCase(spacekey))
        {
            setGlobalValue(prop, value);
        }
        else
        {
            setSpaceValue(spacekey, prop, value);
        }
    }

    /**
     * Errors are collected in status and thrown as one BuilderException at the end. "selected" is
     * accepted and changes nothing. "key", "type", "teams" and any unknown property are errors.
     */
    private void setGlobalValue(String prop, String value) throws BuilderException
    {
        String status = null;

        if ("selected".equalsIgnoreCase(prop))
        {
            // nothing to change
        }
        else if ("key".equalsIgnoreCase(prop))
        {
            status = "you can't edit that!";
        }
        else if ("Name".equalsIgnoreCase(prop))
        {
            // Only null is rejected; an empty title is saved as given.
            if (value == null)
            {
                status = "a site title is required";
            }
            else
            {
                // The site title update runs inside a Spring transaction that uses the container's
                // "transactionManager". If global settings are null, nothing changes and no error
                // is raised.
                TransactionTemplate tt = new TransactionTemplate();
                tt.setTransactionManager((PlatformTransactionManager) ContainerManager.getInstance().getContainerContext().getComponent("transactionManager"));
                final String siteTitle = value;
                tt.execute(new TransactionCallbackWithoutResult()
                {
                    protected void doInTransactionWithoutResult(TransactionStatus status)
                    {
                        Settings settings = getSettingsManager().getGlobalSettings();
                        if (settings != null)
                        {
                            settings.setSiteTitle(siteTitle);

                            getSettingsManager().updateGlobalSettings(settings);
                        }
                    }
                });
            }
        }
        else if ("type".equalsIgnoreCase(prop))
        {
            status = "you can't edit the space type!";
        }
        else if ("teams".equalsIgnoreCase(prop))
        {
            status = "you can't edit the space teams from here!";
        }
        else if ("themeId".equalsIgnoreCase(prop))
        {
            // "@auto@" becomes null. Because "@nochange@".equalsIgnoreCase(null) is false, null
            // still reaches setGlobalTheme. For example, "@AUTO@" sets the theme to null, while
            // "@nochange@" skips the call.
            if ("@auto@".equalsIgnoreCase(value))
            {
                value = null;
            }
            if (!"@nochange@".equalsIgnoreCase(value))
            {
                TransactionTemplate tt = new TransactionTemplate();
                tt.setTransactionManager((PlatformTransactionManager) ContainerManager.getInstance().getContainerContext().getComponent("transactionManager"));
                final String themeId = value;
                tt.execute(new TransactionCallbackWithoutResult()
                {
                    protected void doInTransactionWithoutResult(TransactionStatus status)
                    {
                        getThemeManager().setGlobalTheme(themeId);
                    }
                });
            }
        }
        else if ("layoutId".equalsIgnoreCase(prop))
        {
            // The same "@auto@" and "@nochange@" handling as for themeId, but the layout id is
            // stored without a transaction template.
            if ("@auto@".equalsIgnoreCase(value))
            {
                value = null;
            }
            if (!"@nochange@".equalsIgnoreCase(value))
            {
                LayoutManager.getInstance().setSpaceLayoutId("@GLOBAL@", value);
            }
        }
        else if ("layoutLock".equalsIgnoreCase(prop))
        {
            // Only "true", ignoring case, locks; any other value, including null, unlocks.
            LayoutManager.getInstance().setSpaceLayoutLock("@GLOBAL@", "true".equalsIgnoreCase(value));
        }
        else
        {
            status = "unknown property : "+prop;
        }

        if (status != null)
        {
            throw new BuilderException(status);
        }
    }

    /**
     * Works like setGlobalValue but acts on a real space; an unknown space key becomes the error,
     * and no property is examined.
     */
    private void setSpaceValue(String spacekey, String prop, String value) throws BuilderException
    {
        String status = null;
        Space space = getSpaceManager().getSpace(spacekey);
        if (space == null)
        {
            status = "unable to locate space : "+spacekey;
        }

        if (status == null)
        {
            if ("selected".equalsIgnoreCase(prop))
            {
                // nothing to change
            }
            else if ("key".equalsIgnoreCase(prop))
            {
                status = "you cant edit that!";
            }
            else if ("Name".equalsIgnoreCase(prop))
            {
                if (value == null)
                {
                    status = "a space name is required";
                }
                else
                {
                    // The renamed space is saved directly through the space manager, outside the
                    // transaction template used for theme changes.
                    space.setName(value);
                    getSpaceManager().saveSpace(space);
                }
            }
            else if ("type".equalsIgnoreCase(prop))
            {
                status = "you cant edit the space type!";
            }
            else if ("teams".equalsIgnoreCase(prop))
            {
                status = "you cant edit the space teams from here!";
            }
            else if ("themeId".equalsIgnoreCase(prop))
            {
                if ("@auto@".equalsIgnoreCase(value))
                {
                    value = null;
                }
                if (!"@nochange@".equalsIgnoreCase(value))
                {
                    TransactionTemplate tt = new TransactionTemplate();
                    tt.setTransactionManager((PlatformTransactionManager) ContainerManager.getInstance().getContainerContext().getComponent("transactionManager"));
                    final String themeId = value;
                    // The parameter is copied into a final local so the anonymous callback can
                    // read it.
                    final String spaceKey = spacekey;
                    tt.execute(new TransactionCallbackWithoutResult()
                    {
                        protected void doInTransactionWithoutResult(TransactionStatus status)
                        {
                            getThemeManager().setSpaceTheme(spaceKey, themeId);
                        }
                    });
                }
            }
            else if ("layoutId".equalsIgnoreCase(prop))
            {
                if ("@auto@".equalsIgnoreCase(value))
                {
                    value = null;
                }
                if (!"@nochange@".equalsIgnoreCase(value))
                {
                    LayoutManager.getInstance().setSpaceLayoutId(spacekey, value);
                }
            }
            else if ("layoutLock".equalsIgnoreCase(prop))
            {
                LayoutManager.getInstance().setSpaceLayoutLock(spacekey, "true".equalsIgnoreCase(value));
            }
            else
            {
                status = "unknown property : "+prop;
            }
        }

        if (status != null)
        {
            throw new BuilderException(status);
        }
    }

    /**
     * Reports the default layout for the two pseudo space-type keys. A type is left out of the map
     * when its layout id names no existing layout, so the map can hold zero, one or two entries.
     */
    public Map getDefaults()
    {
        ArrayList spaceTypes = new ArrayList();
        spaceTypes.add("@GLOBAL@SPACE@TYPE@");
        spaceTypes.add("@PERSONAL@SPACE@TYPE@");
        Map defaults = new HashMap();
        Iterator iterator = spaceTypes.iterator();
        while (iterator.hasNext())
        {
            String type = (String)iterator.next();
            String layoutId = LayoutManager.getInstance().getSpaceLayoutId(type, false);

            // "@SPACEKEY@" is a marker rather than a real layout, so it is described with fixed
            // text instead of being looked up.
            if ("@SPACEKEY@".equalsIgnoreCase(layoutId))
            {
                HashMap data = new HashMap();
                data.put("layoutId", "@SPACEKEY@");
                data.put("name", "Space meta layout");
                data.put("description", "Makes each space generate and use it's own layout (Builder 2.x style)");
                data.put("locked", LayoutManager.getInstance().getSpaceLayoutLock(type));
                defaults.put(type, data);
            }
            else
            {
                Layout layout = LayoutManager.getInstance().getLayout(layoutId);
                if (layout!= null)
                {
                    HashMap data = new HashMap();
                    data.put("layoutId", layoutId);
                    data.put("name", layout.getName());
                    data.put("description", layout.getDescription());
                    data.put("locked", LayoutManager.getInstance().getSpaceLayoutLock(type));
                    defaults.put(type, data);
                }
            }
        }
        return defaults;
    }

    private void enforceAdministrator() throws BuilderException
    {
        // The user comes from the current thread's authenticated user, not from a parameter.
        User user = AuthenticatedUserThreadLocal.getUser();
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(user))
        {
            throw new BuilderException("You must be a global administrator to use this interface");
        }
    }

    public void setDefaultLayout(String key, String layoutId) throws BuilderException
    {
        enforceAdministrator();

        // "@SPACEKEY@" is accepted without a lookup; any other id must name an existing layout
        // before it is stored.
        if (!"@SPACEKEY@".equalsIgnoreCase(layoutId))
        {
            if (LayoutManager.getInstance().getLayout(layoutId) == null)
            {
                throw new BuilderException("Unable to locate layout with id: "+layoutId);
            }
        }
        LayoutManager.getInstance().setSpaceLayoutId(key, layoutId);
    }

    public void lockDefaultLayout(String key, Boolean state) throws BuilderException
    {
        enforceAdministrator();

        // state must not be null; unboxing a null Boolean throws NullPointerException.
        LayoutManager.getInstance().setSpaceLayoutLock(key, state.booleanValue());
    }

    public HashMap getGlobalPermissions()
    {
        return BuilderPermissionManager.getInstance().getGlobalPermissions();
    }

    public void setGlobalPermission(String type, ArrayList permissions)  throws BuilderException 
    {
        // The permission list is passed through to BuilderPermissionManager as given.
        enforceAdministrator();
        BuilderPermissionManager.getInstance().setGlobalPermission(type, permissions);
    }

    /**
     * Returns the names of all groups, keeping only those the current user may access.
     */
    public ArrayList getGroups()
    {
        UserAccessor userAccessor = (UserAccessor)ContainerManager.getComponent("userAccessor");
        User user = AuthenticatedUserThreadLocal.getUser();
        Pager pg = userAccessor.getGroups();
        Pager accessibleGroups = userAccessor.filterUnaccessibleGroups(pg, user);
        ArrayList groups = new ArrayList();
        Iterator iterator = accessibleGroups.iterator();
        while (iterator.hasNext())
        {
            Group group = (Group)iterator.next();
            groups.add(group.getName());
        }
        return groups;
    }

    /**
     * The result has one entry per key in ColourScheme.ORDERED_KEYS, with the value taken from the
     * space's colour scheme; a HashMap does not keep that key order.
     */
    public HashMap getColourScheme(String spacekey)
    {
        ColourScheme cs = BuilderUtils.getColourScheme(spacekey);
        HashMap colours = new HashMap();
        Iterator iterator = ColourScheme.ORDERED_KEYS.iterator();
        while (iterator.hasNext())
        {
            String key = (String)iterator.next();
            colours.put(key, cs.get(key));
        }
        return colours;
    }

    public String getBackgroundImage(String img)
    {
        return LayoutManager.getInstance().getImageCSS(img);
    }

    public Map getPluginData()
    {
        return WebuiAliasManager.getInstance().getPluginData();
    }

    public Map getAliases()
    {
        return WebuiAliasManager.getInstance().getAliases();
    }

    /**
     * Unlike the other write methods, a non-administrator gets false here rather than an
     * exception.
     */
    public boolean addAlias(WebuiAlias alias)
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser()))
        {
            return false;
        }
        return WebuiAliasManager.getInstance().addAlias(alias);
    }

    public boolean removeAlias(String alias)
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser()))
        {
            return false;
        }
        return WebuiAliasManager.getInstance().removeAlias(alias);
    }
}

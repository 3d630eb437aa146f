/*
 * Deletes a layout together with all its descendant layouts, resets layout data, and rebuilds the
 * layout hierarchy, space defaults or dashboard, all through the LayoutManager singleton. The
 * setters must fill the fields before a do method runs, since every do method reads them. Each do
 * method runs the same checks in order: the remote user must be a Confluence administrator, and
 * the submitted baseURL must match the site's configured base URL, ignoring case. The first failed
 * check adds an action error and returns ERROR. After the work is done, any action error turns the
 * result into ERROR, otherwise SUCCESS.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.setup.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DeleteResetRebuildAction extends BuilderAction
{
    private String layoutId;
    private String baseURL;
    private Boolean deleteAll;

    public void setLayoutId(String layoutId)
    {
        this.layoutId = layoutId;
    }

    public void setBaseURL(String baseURL)
    {
        this.baseURL = baseURL;
    }

    public void setDeleteAll(Boolean deleteAll)
    {
        this.deleteAll = deleteAll;
    }

    /**
     * Gets all the children of the specified layout
     */
    private ArrayList getChildren(String layoutId)
    {
        // The hierarchy maps a parent layout id to a collection of child layout ids.
        Map hierarchy = LayoutManager.getInstance().getHierarchy();
        ArrayList children = new ArrayList();
        if (hierarchy.containsKey(layoutId))
        {
            // Each child's descendants are added before the child itself, so deeper layouts come
            // first. For example, with DEFAULT→{A} and A→{B}, getChildren("DEFAULT") returns [B,
            // A]. A leaf or unknown id yields an empty list.
            Iterator iterator = ((Collection)hierarchy.get(layoutId)).iterator();
            while (iterator.hasNext())
            {
                String childLayoutId = (String)iterator.next();
                children.addAll(getChildren(childLayoutId));
            }
            children.addAll((Collection)hierarchy.get(layoutId));
        }
        return children;
    }

    /**
     * Deletes the specified layout and all of it's children
     */
    private void deleteLayouts(String layoutId)
    {
        ArrayList toDelete = getChildren(layoutId);
        // The requested layout is appended last, so it is deleted after all its descendants. For
        // example, removing A from the example above deletes B and then A.
        toDelete.add(layoutId);
        Iterator iterator = toDelete.iterator();
        while (iterator.hasNext())
        {
            String deleteLayoutId = (String)iterator.next();
            // A failed deletion records an error and the loop goes on with the remaining ids, so a
            // partial delete is possible; doDeleteLayout then reports ERROR through hasErrors.
            try
            {
                LayoutManager.getInstance().deleteLayout(deleteLayoutId, null);                
            }
            catch (BuilderException e)
            {
                addActionError("Problem deleteing layout: "+deleteLayoutId+" - "+e.getMessage());
            }
        }
    }

    /**
     * Delete Layout
     */
    public String doDeleteLayout()
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()))
        {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        if (baseURL == null || baseURL.length() == 0)
        {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        Settings settings = settingsManager.getGlobalSettings();
        // The caller must retype the site base URL as confirmation. A null baseURL was already
        // rejected, so equalsIgnoreCase cannot be reached with null.
        if (!baseURL.equalsIgnoreCase(settings.getBaseUrl()))
        {
            addActionError("Incorrect base URL: "+baseURL);
            return ERROR;
        }

        if (layoutId == null || layoutId.length() == 0)
        {
            addActionError("A layoutId is required");
            return ERROR;
        }

        // The comparison ignores case, so "default" is refused too.
        if ("DEFAULT".equalsIgnoreCase(layoutId))
        {
            addActionError("You cannot delete the default layout");
            return ERROR;
        }

        // The layout must exist before any deletion starts; its descendants are not checked
        // individually here.
        Layout layout = LayoutManager.getInstance().getLayout(layoutId);
        if (layout == null)
        {
            addActionError("Unable to locate layout with Id: "+layoutId);
            return ERROR;
        }

        deleteLayouts(layoutId);

        return hasErrors() ? ERROR : SUCCESS;
    }

    /**
     * Reset the layouts
     */
    public String doResetLayouts()
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()))
        {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        if (baseURL == null || baseURL.length() == 0)
        {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        Settings settings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(settings.getBaseUrl()))
        {
            addActionError("Incorrect base URL: "+baseURL);
            return ERROR;
        }
        // delete all layouts?
        if (Boolean.TRUE.equals(deleteAll))
        {
            deleteLayouts("DEFAULT");
        }
        // This runs even when some deletions failed; those failures still make the result ERROR.
        LayoutManager.getInstance().resetLayoutData();

        return hasErrors() ? ERROR : SUCCESS;
    }

    /**
     * Rebuild the layout hierarchy
     */
    public String doRebuildHierarchy()
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()))
        {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        if (baseURL == null || baseURL.length() == 0)
        {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        Settings settings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(settings.getBaseUrl()))
        {
            addActionError("Incorrect base URL: "+baseURL);
            return ERROR;
        }

        LayoutManager.getInstance().rebuildHierarchy();

        return hasErrors() ? ERROR : SUCCESS;
    }

    /**
     * Rebuild Space Defaults
     */
    public String doRebuildSpaceDefalts()
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()))
        {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        if (baseURL == null || baseURL.length() == 0)
        {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        Settings settings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(settings.getBaseUrl()))
        {
            addActionError("Incorrect base URL: "+baseURL);
            return ERROR;
        }

        LayoutManager.getInstance().rebuildSpaceDefaults();

        return hasErrors() ? ERROR : SUCCESS;
    }

    /**
     * Rebuild the dashboard
     */
    public String doRebuildDashboard()
    {
        if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser()))
        {
            addActionError("Insufficient Priveledges");
            return ERROR;
        }

        if (baseURL == null || baseURL.length() == 0)
        {
            addActionError("Please enter the site base URL");
            return ERROR;
        }

        Settings settings = settingsManager.getGlobalSettings();
        if (!baseURL.equalsIgnoreCase(settings.getBaseUrl()))
        {
            addActionError("Incorrect base URL: "+baseURL);
            return ERROR;
        }

        LayoutManager.getInstance().rebuildDashboard();

        return hasErrors() ? ERROR : SUCCESS;
    }
}

/*
 * Lets a Confluence administrator or an administrator of the current space choose a parent space
 * for it and reorder its child spaces, with both stored through the MetadataManager singleton.
 * getSpaces offers the spaces the user may see that MetadataManager accepts as a parent.
 * getChildSpaceHTML renders the current space's children as a table whose arrow links call
 * doSetSpacePosition with a neighbouring key. doDefault loads the stored parent for the form, and
 * doSetParent validates the submitted key and saves it.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.zaldaria.confluence.builder.breadcrumbs.BuilderAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.breadcrumbs.BuilderSpaceAdminActionBreadcrumb;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.breadcrumbs.Breadcrumb;
import com.atlassian.confluence.util.breadcrumbs.BreadcrumbAware;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class SetParentSpaceAction extends BuilderSpaceAction implements BreadcrumbAware
{
	/**
	 * Keyed and sorted by space name, so two spaces with the same name keep only the one added
	 * last.
	 */
	private TreeMap spaces;
	/**
	 * Cached table markup; it stays null when the space has no children, so that case is worked
	 * out again on each call.
	 */
	private String childSpaceHTML;
	private String parent;
	/**
	 * Request parameters for doSetSpacePosition: spaceKey is the space to move, relativeTo its
	 * neighbour, and after says whether it goes after that neighbour.
	 */
	private String spaceKey;
	private String relativeTo;
	private boolean after;
    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;

    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }

    public void setLayoutManager(LayoutManager layoutManager)
    {
        this.layoutManager = layoutManager;
    }

    @Override
    public Breadcrumb getBreadcrumb()
    {
        // Without a current space the admin-level breadcrumb is used; otherwise the space admin
        // one.
        if (this.space==null) {
            return new BuilderAdminActionBreadcrumb(this);
        } else {
            return new BuilderSpaceAdminActionBreadcrumb(this, space);
        }
    }

    @Override
    public boolean isPermitted()
    {
        // A Confluence administrator passes for any space; anyone else must administer the current
        // space.
        return (builderPermissionManager.isConfluenceAdministrator(getRemoteUser()) || builderPermissionManager.isSpaceAdministrator(getRemoteUser(), getSpace()));
    }

    public TreeMap getSpaces()
	{
		if (spaces==null)
		{
			spaces = new TreeMap();
			
			// Only spaces the remote user is permitted to see are offered, and each is then
			// filtered by the same isValidParentSpace check that doSetParent applies before
			// saving.
			List sp = spaceManager.getPermittedSpaces(getRemoteUser());
			
			for (Iterator iterator = sp.iterator(); iterator.hasNext();)
			{
				Space s = (Space)iterator.next();
				// Ensure this is a valid parent space
				if (MetadataManager.getInstance().isValidParentSpace(getSpace(), s.getKey()))
					spaces.put(s.getName(), s);
			}
		}
		return spaces;
	}

	public String getChildSpaceHTML()
	{
		if (childSpaceHTML==null)
		{		
			List<String> children = MetadataManager.getInstance().getChildSpacekeys(getSpace());
			
			// With no children the method returns null without caching, so the caller gets no
			// table at all.
			if ((children==null) || (children.size()==0))
				return null;
				
			StringBuffer output = new StringBuffer();
			output.append("<table class=\"child-spaces confluenceTable\"><tr><th class=\"confluenceTh\">Space Key</th><th class=\"confluenceTh\">Space Name</th><th class=\"confluenceTh\">Actions</th></tr>");
			for (int index=0; index<children.size(); index++)
			{
				Space space = spaceManager.getSpace(children.get(index));
				// A child key that no longer resolves to a space produces no row.
				if (space!=null)
				{
					output.append("<tr class=\"child-space\">");
	
					output.append("<td class=\"spacekey confluenceTd\">");
					output.append(HtmlUtil.htmlEncode(space.getKey()));
					output.append("</td>");
	
					output.append("<td class=\"spacename confluenceTd\">");
					output.append(HtmlUtil.htmlEncode(space.getName()));
					output.append("</td>");
	
					output.append("<td class=\"actions confluenceTd\">");
					
					// Move up link: with children [A, B, C], row B (index 1) links with
					// relativeTo=A and no after flag, placing B before A; the first row gets no up
					// link.
					if (index>0)
					{
						output.append("<a class=\"previous\" href=\"dosetspaceposition.action?spaceKey=");
						output.append(HtmlUtil.urlEncode(space.getKey()));
						output.append("&relativeTo=");
						output.append(HtmlUtil.urlEncode(children.get(index - 1)));
						output.append("&key=");
						output.append(HtmlUtil.urlEncode(key));
						output.append("\"><img src=\"");
						output.append(layoutManager.getImageURL("arrow_up_green"));
						output.append("\" title=\"Move up\" alt=\"Move up\"/></a>");
					};
					
					// Move down link: row B links with relativeTo=C and after=true, placing B
					// after C; the last row gets no down link.
					if ((index+1)<children.size())
					{
						output.append("<a class=\"next\" href=\"dosetspaceposition.action?spaceKey=");
						output.append(HtmlUtil.urlEncode(space.getKey()));
						output.append("&relativeTo=");
						output.append(HtmlUtil.urlEncode(children.get(index + 1)));
						output.append("&after=true");
						output.append("&key=");
						output.append(HtmlUtil.urlEncode(key));
						output.append("\"><img src=\"");
						output.append(layoutManager.getImageURL("arrow_down_green"));
						output.append("\" title=\"Move down\" alt=\"Move down\"/></a>");
					};
					
					output.append("</td>");	
					
					output.append("</tr>");								
				}
			}
			output.append("</table>");
			
			childSpaceHTML = output.toString();
		}					
		return childSpaceHTML;
	}
	
	public String doDefault()
	{
		// Preloads the stored parent key so the form shows the current choice.
		parent = MetadataManager.getInstance().getParentSpacekey(key);
		return SUCCESS;
	}
	
	public String doSetParent()
	{
		if (getSpace()==null)
		{
			addActionError("This action is only valid within a space");
			return ERROR;			
		}
		
		// A null or empty parent skips the lookup and goes on to the validity check and
		// setParentSpaceKey as it is.
		if ((parent!=null) && (parent.length()>0))
		{
			if (spaceManager.getSpace(parent)==null)
			{
				addActionError("Invalid parent space: unable to locate space with key " + parent);
				return ERROR;
			}
		}
		
		// Runs after the lookup, so an unknown key gets the more specific error first.
		if (!MetadataManager.getInstance().isValidParentSpace(getSpace(), parent))
		{
			addActionError("Invalid parent space: circular parents are not permitted");
			return ERROR;
		}

		MetadataManager.getInstance().setParentSpaceKey(getSpace(), parent);

		return SUCCESS;
	}

	public String doSetSpacePosition()
	{
		// Errors are collected rather than returned at once, so a bad spaceKey, missing rights and
		// a bad relativeTo can all be reported in one response.
		Space space = spaceManager.getSpace(spaceKey);
		if (space==null)
			addActionError("Invalid space key: " + spaceKey);
		// Rights are checked on the space being moved, not on the current space.
		if (!builderPermissionManager.isSpaceAdministrator(getRemoteUser(), space))
			addActionError("Insufficient priveledges");

		Space relative = spaceManager.getSpace(relativeTo);
		if (relative==null)
			addActionError("Invalid relative space key: " + relativeTo);

		if (hasErrors())
			return ERROR;		
		
		// A false result from MetadataManager becomes an action error.
		if (!MetadataManager.getInstance().setSpacePosition(space, relative, after))
		{
			addActionError("Failed to set space position");
			return ERROR;
		}
		else
			return SUCCESS;
	}

	public String getParent()
	{
		return parent;
	}

	public void setParent(String parent)
	{
		this.parent = parent;
	}

	public void setSpaceKey(String spaceKey)
	{
		this.spaceKey = spaceKey;
	}

	public void setRelativeTo(String relativeTo)
	{
		this.relativeTo = relativeTo;
	}

	public void setAfter(boolean after)
	{
		this.after = after;
	}
}

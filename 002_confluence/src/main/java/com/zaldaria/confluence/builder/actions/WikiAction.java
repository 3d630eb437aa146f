/*
 * Shows a wiki text resource belonging to a layout inside a chosen page decorator. doDefault
 * requires a layoutId that LayoutManager resolves, fetches the text for action from
 * BuilderResourceManager and stores it on the servlet request under CONTENT. It then picks the
 * decorator from the page, username and space parameters. The PageAware methods declare that no
 * page, latest version or view permission is required and that comments are shown, and getPage
 * resolves the optional pageId parameter.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import javax.servlet.ServletRequest;

import org.apache.log4j.Logger;

public class WikiAction extends BuilderSpaceAction implements PageAware
{
	/**
	 * Registered under BuilderSpaceAction's class, so entries appear in that logger's category.
	 */
	private static Logger log = Logger.getLogger(BuilderSpaceAction.class);

	/**
	 * Request attribute key under which doDefault stores the wiki content for the view.
	 */
	public static final String CONTENT = "zaldaria.builder.wiki-action";

	private PageManager pageManager;
	private LayoutManager layoutManager;
	private BuilderResourceManager builderResourceManager;

    public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
        this.builderResourceManager = builderResourceManager;
    }

    /**
	 * IOC setter
	 * @param layoutManager
	 */
	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}

	/**
	 * IOC setter
	 * @param pageManager
	 */
	public void setPageManager(PageManager pageManager)
	{
		this.pageManager = pageManager;
	}

	/*
	 * Abstract Page action methods (some of which action the comment webwork parameters)
	 */

	public boolean getCommentsShowing()
	{
		return true;
	}

	public boolean getShowCommentArea()
	{
		return true;
	}

	public boolean getThreadComments()
	{
		return true;
	}

	public boolean isPrintableVersion()
	{
		return false;
	}

	public AbstractPage getPage()
	{
		if (pageId == null)
			return null;
		try {
			// Parsed through Double so "123" and "123.0" both load page 123; the cast drops any
			// fraction, so "42.9" loads page 42, and text that is not a number gives null.
			long pid = (long) Double.valueOf(pageId).doubleValue();
			return pageManager.getPage(pid);
		} catch (NumberFormatException e) {
			return null;		
		}
	}

	public void setPage(AbstractPage abstractPage)
	{
		// Only the id is kept; getPage looks the page up again through pageManager.
		this.pageId = abstractPage.getIdAsString();
	}

	/**
	 * False here and in the next two methods lets the action run with no pageId, on any version
	 * and without a page view check.
	 */
	public boolean isPageRequired()
	{
		return false;
	}

	public boolean isLatestVersionRequired()
	{
		return false;
	}

	public boolean isViewPermissionRequired()
	{
		return false;
	}
	
	private String pageId;
	private String username;
	private String layoutId;
	private String action;
	private String decorator;

    public String doDefault()
	{
		if ((layoutId==null) || (layoutId.length()==0))
		{
			addActionError("A layoutId is required");
			log.warn("A layoutId is required");
			return ERROR;
		}

		Layout layout = layoutManager.getLayout(layoutId);
		if (layout==null)
		{
			addActionError("Unable to locate layout with id: " + layoutId);
			log.warn("Unable to locate layout with id: " + layoutId);
			return ERROR;
		}
		
		// Looked up by layout and action name; an empty result is treated the same as a missing
		// one.
		String wikicontent = builderResourceManager.getTextResource(layoutId, action);
		
		if ((wikicontent==null) || (wikicontent.length()==0))
		{
			// "comments" in any case falls back to the builder-comments macro when the layout has
			// no such resource.
			if ("comments".equalsIgnoreCase(action))
				wikicontent = "{builder-comments}";
			else
			{
				addActionError("Unable to locate action: " + action);
				log.warn("Unable to locate action: " + action);
				return ERROR;
			}
		}

		ServletRequest req = ServletActionContext.getRequest(); 
		// Placed on the request so the rendered view can read the content under CONTENT.
		BuilderUtils.setBuilderData(req, CONTENT, wikicontent);
		AbstractPage page = getPage();
		
		// Decorator order: a page or blog post gives "page", else an existing username gives
		// "profile", else a current space gives "space", else "global"; with no pageId, a known
		// username and a space, the result is "profile".
		if (page instanceof Page)
			decorator = "page";
		
		if (page instanceof BlogPost)
			decorator = "page";
		
		if (decorator==null)
		{
			User user = userAccessor.getUser(username);
			if (user!=null)
				decorator = "profile";			
		}
		
		if ((decorator==null) && (getSpace()!=null))
			decorator = "space";
		
		if (decorator==null)
			decorator = "global";
		
		return SUCCESS;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	public void setLayoutId(String layoutId)
	{
		this.layoutId = layoutId;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * @return the decorator chosen by doDefault: page, profile, space or global
	 */
	public String getDecorator()
	{
		return decorator;
	}
}

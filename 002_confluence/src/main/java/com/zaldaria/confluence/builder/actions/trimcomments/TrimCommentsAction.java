package com.zaldaria.confluence.builder.actions.trimcomments;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.persistence.ContentEntityObjectDao;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Lets a Confluence administrator delete comments on one page whose last modification is older
 * than a period.
 */
public class TrimCommentsAction extends AbstractSpaceAction
{
	private long pageId;
	private String period;
	private PageManager pageManager;
	private CommentManager commentManager;
	private AttachmentManager attachmentManager;
	private ContentEntityObjectDao contentEntityObjectDao;
	private BuilderPermissionManager builderPermissionManager;

	public long getPageId()
	{
		return pageId;
	}

	public void setPageId(long pageId)
	{
		this.pageId = pageId;
	}

	public void setPeriod(String period)
	{
		this.period = period;
	}

    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }

    /**
	 * IoC setter
	 * @param pageManager
	 */
	public void setPageManager(PageManager pageManager)
	{
		this.pageManager = pageManager;
	}

	/**
	 * IoC setter
	 * @param commentManager
	 */
	public void setCommentManager(CommentManager commentManager)
	{
		this.commentManager = commentManager;
	}

	/**
	 * IoC setter
	 * @param attachmentManager
	 */
	public void setAttachmentManager(AttachmentManager attachmentManager)
	{
		this.attachmentManager = attachmentManager;
	}

	/**
	 * IoC setter
	 * @param contentEntityObjectDao
	 */
	public void setContentEntityObjectDao(ContentEntityObjectDao contentEntityObjectDao)
	{
		this.contentEntityObjectDao = contentEntityObjectDao;
	}
	/**
	 * Create a calendar set to now minus the period given as text, e.g. "1y 2m 3d 4h"
	 * @param text the period in years, months, days and hours
	 * @return the point in time the period lies in the past
	 */
	private Calendar getCalendarFromString(String text)
	{
		// Splits after each unit letter and drops the spaces after it, e.g. "1y 2m 3d" becomes
		// "1y", "2m", "3d". A part with no unit letter is an invalid format.
		String[] parts = text.split("(?<=[ymdh]) *");

		Calendar cal = Calendar.getInstance();

		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];

			if (part == null)
				continue;

			// Letters are tested in the order y, m, d, h, and "m" means months. So "1y 2m 3d 4h"
			// moves now back one year, two months, three days and four hours.
			if (part.indexOf("y") > -1)
			{
				try
				{
					cal.add(Calendar.YEAR, -1 * Integer.parseInt(part.substring(0, part.indexOf("y"))));
				}
				catch (NumberFormatException e)
				{
					// Errors only accumulate here. trimComments checks hasErrors before deleting
					// anything.
					addActionError("Invalid format:" + part);
				}
			}
			else if (part.indexOf("m") > -1)
			{
				try
				{
					cal.add(Calendar.MONTH, -1 * Integer.parseInt(part.substring(0, part.indexOf("m"))));
				}
				catch (NumberFormatException e)
				{
					addActionError("Invalid format:" + part);
				}
			}
			else if (part.indexOf("d") > -1)
			{
				try
				{
					cal.add(Calendar.DATE, -1 * Integer.parseInt(part.substring(0, part.indexOf("d"))));
				}
				catch (NumberFormatException e)
				{
					addActionError("Invalid format:" + part);
				}
			}
			else if (part.indexOf("h") > -1)
			{
				try
				{
					cal.add(Calendar.HOUR, -1 * Integer.parseInt(part.substring(0, part.indexOf("h"))));
				}
				catch (NumberFormatException e)
				{
					addActionError("Invalid format:" + part);
				}
			}
			else
			{
				addActionError("Invalid format:" + part);
			}
		}

		return cal;
	}

	/**
	 * Remove a content entity object, and it's attachments
	 * @param obj
	 */
	private void removeContentEntity(ContentEntityObject obj)
	{
		// Attachments go before the entity itself. Labels are cleared only when obj is a current
		// version, not a historical one.
		attachmentManager.removeAttachments(obj.getLatestVersionsOfAttachments());
		if(obj.getOriginalVersion() == null)
		{
			labelManager.removeAllLabels(obj);
		}
		contentEntityObjectDao.remove(obj);
	}

	/**
	 * Remove a comment, and it's attachments
	 * @param comment the comment to remove
	 */
	private void removeCommentQuietly(Comment comment)
	{
		// The comment is detached from its page first, so the page no longer lists it once the
		// entity is removed.
		comment.getPage().removeComment(comment);
		removeContentEntity(comment);
	}
	
	public boolean isPermitted() {
		return builderPermissionManager.isConfluenceAdministrator(getRemoteUser());
	}

	public String doDefault()
	{
		return "success";
	}

	public String trimComments()
	{
		AbstractPage page = pageManager.getPage(pageId);
		if (page==null)
		{
			addActionError("Invalid page id: " + String.valueOf(pageId));
			return ERROR;
		};

		Calendar trim;
		
		// With "all" the cutoff is now, so every comment last modified before this moment is
		// removed.
		if ("all".equalsIgnoreCase(period))
			trim = Calendar.getInstance();
		else
			trim = getCalendarFromString(period);

		if (hasErrors())
			return ERROR;

			
		List<Comment> comments = page.getComments();
		List<Comment> remove = new ArrayList<Comment>();
		
		// One Calendar is reused for every comment to compare dates against the cutoff.
		Calendar current = Calendar.getInstance();		
		
		for (Iterator iterator = comments.iterator(); iterator.hasNext();)
		{
			Comment comment = (Comment)iterator.next();
			current.setTime(comment.getLastModificationDate());		
			// Strictly before: a comment modified exactly at the cutoff is kept.
			if (current.before(trim))
				remove.add(comment);
		}
		
		// Deletes in a second pass, so the page's comment list is not changed while it is being
		// iterated.
		for (Iterator<Comment> iterator = remove.iterator(); iterator.hasNext();)
		{
			Comment comment = iterator.next();
			removeCommentQuietly(comment);
		}

        // Published even when nothing was removed. The listener then sends nothing because the
        // list is empty.
        eventManager.publishEvent(new CommentsRemoveEvent(this, remove, getRemoteUser()));

        return SUCCESS;
	};
}

/*
 * Deletes the comments on one page whose last modification falls before a cutoff time, and only
 * Confluence administrators may run it. trimComments looks up the page from pageId and turns
 * period into a cutoff Calendar. It returns "error" if the lookup or parsing recorded errors, and
 * otherwise collects older comment ids and removes them. pageId, period and both managers must be
 * set through their setters first.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.CommentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class TrimCommentsAction extends AbstractSpaceAction {

	private long pageId;
	private String period;
	private PageManager pageManager;
	private CommentManager commentManager;
	
	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public void setPeriod(String period) {
		this.period = period;
	}
	
	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
	
	public void setCommentManager(CommentManager commentManager) {
		this.commentManager = commentManager;
	}
	
	/**
	 * Subtracts each part from the current time, so "1y 2m" yields now minus one year and two
	 * months. Within a part the first letter found in y, m, d, h order picks the unit, a part with
	 * none is skipped, and a bad count records an action error instead of throwing.
	 */
	private Calendar getCalendarFromString(String value) {
		
		// Splits e.g. "1y 2m 3d" into parts, each ending in its unit letter
		String format[] = value.split("(?<=[ymdh]) *");
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < format.length; i++) {
			
			String periodFormat = format[i];
			if (periodFormat != null) {
				if (periodFormat.indexOf("y") > -1) {
					try {
						cal.add(Calendar.YEAR, -1 * Integer.parseInt(periodFormat.substring(0, periodFormat.indexOf("y"))));
					} catch (NumberFormatException e) {
						addActionError("Invalid format:" + periodFormat);
					}
				} else if (periodFormat.indexOf("m") > -1) {
					try {
						cal.add(Calendar.MONTH, -1 * Integer.parseInt(periodFormat.substring(0, periodFormat.indexOf("m"))));
					} catch (NumberFormatException e) {
						addActionError("Invalid format:" + periodFormat);
					}
				} else if (periodFormat.indexOf("d") > -1) {
					try {
						cal.add(Calendar.DAY_OF_MONTH, -1 * Integer.parseInt(periodFormat.substring(0, periodFormat.indexOf("d"))));
					} catch (NumberFormatException e) {
						addActionError("Invalid format:" + periodFormat);
					}
				} else if (periodFormat.indexOf("h") > -1) {
					try {
						cal.add(Calendar.HOUR, -1 * Integer.parseInt(periodFormat.substring(0, periodFormat.indexOf("h"))));
					} catch (NumberFormatException e) {
						addActionError("Invalid format:" + periodFormat);
					}
				}
			}
		}
		
		return cal;
	}
	
	@Override
	public boolean isPermitted()
	{
		return BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser());
	}
	
	public String doDefault() {
		return "success";
	}
	
	public String trimComments() { 
		
		AbstractPage page = pageManager.getPage(pageId);
		
		if (page == null) {
			addActionError("Invalid page id: " + String.valueOf(pageId));
			return "error";
		}

		Calendar trim;
		// With "all" the cutoff is the present, so every comment last modified before this moment
		// is removed.
		if ("all".equalsIgnoreCase(period)) {
			
			trim = Calendar.getInstance();
		} else {

			trim = getCalendarFromString(period);
		}

		// Parse errors recorded by getCalendarFromString stop the action here, so nothing is
		// deleted for a partly invalid period.
		if (hasErrors()) {
			return "error";
		}
		
		List comments = page.getComments();
		
		// Sized to the comment count, the most that can qualify; i counts the ids actually stored.
		long[] remove = new long[comments.size()];
		int i = 0;
		
		Comment comment;
		// One Calendar is reused for every comment so its date can be compared with before().
		Calendar current =  Calendar.getInstance();

		for (Iterator iterator = comments.iterator(); iterator.hasNext();) {

			comment = (Comment) iterator.next();
			
			current.setTime(comment.getLastModificationDate());
			
			if (current.before(trim)) {
				
				remove[i++] = comment.getId();
			}
			
		}

		// Remove the collected comments after iterating, newest index first
		for(; -1 < --i;) {
			
			commentManager.removeCommentFromPage(remove[i]);
		}
		
		// Also returned when no comment was old enough to remove.
		return "success";
	}
}

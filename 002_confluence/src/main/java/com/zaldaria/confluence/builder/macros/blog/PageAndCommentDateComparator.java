/*
 * Orders content objects newest first, using each page's last activity: its own modification date
 * or its latest comment's, whichever is later. Each time the comparator computes a time, it writes
 * it to a content property named by LAST_MODIFIED_OR_COMMENTED. So every comparison has a write
 * side effect on both objects. The property manager is fetched lazily from the Spring container on
 * first use.
 */
package com.zaldaria.confluence.builder.macros.blog;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.spring.container.ContainerManager;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PageAndCommentDateComparator implements Comparator {

	public static final String LAST_MODIFIED_OR_COMMENTED = "zaldaria.bubbles.lastModifiedOrCommented";
	private ContentPropertyManager contentPropertyManager;

	/**
	 * Resolved on first call and cached in the field afterwards.
	 */
	private ContentPropertyManager getContentPropertyManager() {
		if (contentPropertyManager == null) {
			contentPropertyManager = (ContentPropertyManager) ContainerManager.getComponent("contentPropertyManager");
		}
		return contentPropertyManager;
	}

	/**
	 * Objects that are not ContentEntityObject keep -1 and so sort after any dated content.
	 * Comments are considered only for AbstractPage instances.
	 */
	private long getTime(Object o) {
		long value = -1;
		if (o instanceof ContentEntityObject) {
			// Worked out from the page as it is now: the stored time is written for the plug-in
			// that names it, and read back it would keep its first value, as nothing here refreshes it.
			if (value < 0) {
				Date mostRecent = ((EntityObject) o).getLastModificationDate();
				if (o instanceof AbstractPage) {
					AbstractPage page = (AbstractPage) o;

					List comments = page.getComments();
					for (Iterator iterator = comments.iterator(); iterator.hasNext();) {
						Comment comment = (Comment) iterator.next();
						Date commentDate = comment.getLastModificationDate();
						// Comments without a date are skipped; a comment replaces the running
						// value only if strictly later.
						if (commentDate != null && commentDate.compareTo(mostRecent) > 0) {
							mostRecent = commentDate;
						}
					}
				}
				value = mostRecent.getTime();
				getContentPropertyManager().setStringProperty((ContentEntityObject) o, LAST_MODIFIED_OR_COMMENTED, String.valueOf(value));

			}

		}
		return value;

	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object o1, Object o2) {
		long time1 = getTime(o1);
		long time2 = getTime(o2);

		if (time1 > time2)
			return -1;
		if (time1 < time2)
			return 1;
		return 0;
	}

}

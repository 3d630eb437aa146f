package com.zaldaria.confluence.forums.controller.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;

/**
 * Base of the actions that work on one page or blog post: the request's pageId names it.
 */
public abstract class AbstractPageAwareAction extends ConfluenceActionSupport {

	private PageManager pageManager;
	private long pageId;
	private AbstractPage page;

	public long getPageId() {
		return pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
		this.page = null;
	}

	/**
	 * @return the page or blog post of pageId, or null when there is none
	 */
	public AbstractPage getPage() {
		if (page == null && pageManager != null) {
			page = pageManager.getAbstractPage(pageId);
		}
		return page;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}
}

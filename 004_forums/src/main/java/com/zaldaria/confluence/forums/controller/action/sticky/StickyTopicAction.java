/*
 * Marks a topic as sticky, or removes its sticky state, through StickyPageManager. Both entry
 * points pass the same gate, which needs a page and the user's sticky permission. Failing either
 * check records an error and returns ERROR without changing anything.
 */
package com.zaldaria.confluence.forums.controller.action.sticky;

import com.zaldaria.confluence.forums.controller.action.AbstractPageAwareAction;
import com.zaldaria.confluence.forums.service.StickyPageManager;

public class StickyTopicAction extends AbstractPageAwareAction {

	private StickyPageManager stickyPageManager;
	
	public String markTopicAsSticky() {
		if(hasUpdateStickyPermissions()) {
			stickyPageManager.markPageAsSticky(getPage());
			return SUCCESS;
		}
		return ERROR;
	}
	
	public String removeStickyForTopic() {
		if(hasUpdateStickyPermissions()) {
			stickyPageManager.removeStickyForPage(getPage());
			return SUCCESS;
		}
		return ERROR;
	}

	private boolean hasUpdateStickyPermissions() {
		// This check runs before the permission call, so the manager never gets a null page.
		if(getPage() == null) {
			addActionError(getText("com.zaldaria.confluence.restforum.action.sticky.page.not.specified"));
			return false;
		}
		
		if(!stickyPageManager.hasUpdateStickyPermission(getAuthenticatedUser(), getPage())) {
			addActionError(getText("com.zaldaria.confluence.restforum.action.sticky.no.permission"));
			return false;
		}
		
		return true;
	}
	
	public void setStickyPageManager(StickyPageManager stickyPageManager) {
		this.stickyPageManager = stickyPageManager;
	}	
}

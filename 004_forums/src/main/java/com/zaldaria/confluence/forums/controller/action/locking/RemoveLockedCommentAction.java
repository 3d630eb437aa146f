/*
 * Blocks comment removal on locked pages. setPage records whether the page is locked, and execute
 * then either adds the locked-comment error and returns ERROR or runs the normal removal.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.zaldaria.confluence.forums.service.LockedActionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.RemoveCommentAction;

public class RemoveLockedCommentAction extends RemoveCommentAction {
	private boolean isPageLocked;
	private LockedActionManager lockedActionManager;
	
	@Override
	public String execute() throws Exception {
		if(isPageLocked){
			lockedActionManager.addLockedCommentActionErrorMessage(getPage(),this);
			return ERROR;
		}
		return super.execute();
	}

	@Override
	public void setPage(AbstractPage page) {
		super.setPage(page);
		// The manager is used here, so setLockedActionManager must run before setPage.
		isPageLocked = lockedActionManager.isPageActionLocked(page);
	}

	public void setLockedActionManager(LockedActionManager lockedActionManager) {
		this.lockedActionManager = lockedActionManager;
	}
}

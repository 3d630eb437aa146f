/*
 * Shared flow for lock and unlock requests. lockPage and unlockPage are final, run the same
 * permission gate, then pass the current page to the subclass's lock or unlock hook. If the gate
 * fails, it records an action error and the method returns ERROR without calling the hook.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.zaldaria.confluence.forums.controller.action.AbstractPageAwareAction;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.AbstractPage;

public abstract class AbstractLockAction extends AbstractPageAwareAction {

	private ForumManager forumManager;
	
	protected abstract void lock(AbstractPage page);
	protected abstract void unlock(AbstractPage page);
	
	public final String lockPage() {
		if(hasLockingPermissions()) {
			lock(getPage());
			return SUCCESS;
		}
		return ERROR;
	}

	public final String unlockPage() {
		if(hasLockingPermissions()) {
			unlock(getPage());
			return SUCCESS;
		}
		return ERROR;
	}
	
	/**
	 * The null check comes first, so the ForumManager permission call never receives a null page.
	 * The not-specified message key is the same one the sticky action uses.
	 */
	private boolean hasLockingPermissions() {
		if(getPage() == null) {
			addActionError(getText("com.zaldaria.confluence.restforum.action.sticky.page.not.specified"));
			return false;
		}
		
		if(!forumManager.hasLockingPagePermission(getAuthenticatedUser(), getPage())) {
			addActionError(getText("com.zaldaria.confluence.restforum.action.locking.no.permission"));
			return false;
		}
		
		return true;
	}
	
	public ForumManager getForumManager() {
		return forumManager;
	}

	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}
	
	
}

/*
 * Attachments view for locked pages, built like the locked page view. setPage caches the lock
 * state. execute adds the locked-page resources and an info message before the parent's listing,
 * or returns the unlocked result for unlocked pages. Attaching is disabled while the page is
 * locked.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.zaldaria.confluence.forums.service.LockedActionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.ViewPageAttachmentsAction;

public class ViewLockedPageAttachAction extends ViewPageAttachmentsAction {
	private static final String UNLOCKED = "unlocked";
	private boolean isPageLocked;
	private LockedActionManager lockedActionManager;

	@Override
	public String execute() throws Exception {
		if(isPageLocked){
			lockedActionManager.loadLockedPageRequiredResources(LockedActionManager.ActionName.VIEW_PAGE_ATTACHMENTS);
			lockedActionManager.addLockedActionInfoMessage(getPage(),this,LockedActionManager.ActionName.VIEW_PAGE_ATTACHMENTS);
			return super.execute();
		}else{
			return UNLOCKED;
		}
	}

	@Override
	public boolean hasAttachFilePermissions() {
		//No attaching files in a locked forum
		if(isPageLocked){
			return false;
		}
		return super.hasAttachFilePermissions();
	}
	
	@Override
	public void setPage(AbstractPage page) {
		super.setPage(page);		
		isPageLocked = lockedActionManager.isPageActionLocked(page);
	}

	public void setLockedActionManager(LockedActionManager lockedActionManager) {
		this.lockedActionManager = lockedActionManager;
	}
	
	/**
	 * Ignores the class name it is given and returns the current page's title, so getPage must be
	 * non-null here.
	 */
	public String getActionName(String fullClassName) {
        return getPage().getTitle();
    }
}

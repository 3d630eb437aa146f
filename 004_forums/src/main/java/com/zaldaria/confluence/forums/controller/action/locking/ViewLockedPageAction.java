/*
 * Page view that applies its extra steps only to locked pages. setPage caches the lock state. For
 * a locked page, execute loads the locked-page resources and adds an info message before the
 * normal view; otherwise it returns the unlocked result without the parent's view. The overridden
 * getters switch off commenting, comment editing, replies and attaching while the page is locked.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.zaldaria.confluence.forums.service.LockedActionManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.ViewPageAction;

public class ViewLockedPageAction extends ViewPageAction {
	private static final String UNLOCKED = "unlocked";
	private boolean isPageLocked;
	private LockedActionManager lockedActionManager;

	@Override
	public String execute() throws Exception {
		// The flag defaults to false, so if setPage was never called, the action returns the
		// unlocked result.
		if(isPageLocked){
			lockedActionManager.loadLockedPageRequiredResources(LockedActionManager.ActionName.VIEW_PAGE);
			lockedActionManager.addLockedActionInfoMessage(getPage(),this,LockedActionManager.ActionName.VIEW_PAGE);
			return super.execute();
		}else{
			return UNLOCKED;
		}
	}
	@Override
	public boolean isShowCommentArea() {
		//Hide the comment field in a locked forum
		if(isPageLocked){
			return false;
		}
		return super.isShowCommentArea();
	}
	
	@Override
	public boolean isEditComment() {
		//Hide the comment field in a locked forum
		if(isPageLocked){
			return false;
		}
		return super.isEditComment();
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
	public long getReplyToComment() {
		//No comment replies in a locked forum
		if(isPageLocked){
			// While the page is locked, -1 replaces any reply target the parent would give.
			return -1;
		}
		return super.getReplyToComment();
	}
	@Override
	public void setPage(AbstractPage page) {
		super.setPage(page);		
		isPageLocked = lockedActionManager.isPageActionLocked(page);
	}

	public void setLockedActionManager(LockedActionManager lockedActionManager) {
		this.lockedActionManager = lockedActionManager;
	}
}

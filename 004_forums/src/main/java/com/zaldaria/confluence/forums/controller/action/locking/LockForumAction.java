/*
 * Locks or unlocks a forum together with its whole subtree: first the forum page itself, then each
 * of its descendants one by one.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

public class LockForumAction extends AbstractLockAction {

	@Override
	protected void lock(AbstractPage page) {
		// Any AbstractPage that is not a Page is left untouched, yet lockPage in the parent still
		// returns SUCCESS.
		if(page instanceof Page) {
			Page forum = (Page)page;
			getForumManager().lockPage(forum);
			for(Page topic : forum.getDescendents()) {
				getForumManager().lockPage(topic);
			}
		}
	}
	
	@Override
	protected void unlock(AbstractPage page) {
		if(page instanceof Page) {
			Page forum = (Page)page;
			getForumManager().unlockPage(forum);
			for(Page topic : forum.getDescendents()) {
				getForumManager().unlockPage(topic);
			}
		}
	}

}

/*
 * Locks or unlocks only the given page, of any AbstractPage type, and leaves its children alone.
 */
package com.zaldaria.confluence.forums.controller.action.locking;

import com.atlassian.confluence.pages.AbstractPage;

public class LockTopicAction extends AbstractLockAction {

	@Override
	protected void lock(AbstractPage page) {
		getForumManager().lockPage(page);
	}

	@Override
	protected void unlock(AbstractPage page) {
		getForumManager().unlockPage(page);
	}

}

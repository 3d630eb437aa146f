/*
 * Turns a page into a forum topic unless the page is locked. It registers the topic, then clears
 * the page's locked-forum mark.
 */
package com.zaldaria.confluence.forums.controller.action.markastopic;

import com.zaldaria.confluence.forums.controller.action.AbstractPageAwareAction;
import com.zaldaria.confluence.forums.service.ForumManager;

import java.util.Collections;

public class MarkAsTopicAction extends AbstractPageAwareAction {

	private ForumManager forumManager;
	
	public String markAsTopic() {
        if(!forumManager.isPageLocked(getPage())) {
            forumManager.addTopic(getPage());
            forumManager.unmarkAsPageInLockedForum(getPage());
            return SUCCESS;
        }
        else {
            // Replaces any existing action errors with this one literal message rather than a
            // localized text key.
            setActionErrors(Collections.singletonList("Unable to mark the page as a topic, the forum is locked."));
            return ERROR;
        }
	}
	
	public void setForumManager(ForumManager forumManager) {
		this.forumManager = forumManager;
	}	
}

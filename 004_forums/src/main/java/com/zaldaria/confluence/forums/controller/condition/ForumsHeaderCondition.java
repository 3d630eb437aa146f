/*
 * Shows the forums header item when licensed and the search manager's header setting is on. The
 * page is ignored, so the result is the same for every page.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class ForumsHeaderCondition extends AbstractLicensedCondition {
	private ForumSearchManager forumSearchManager;
	
	public ForumsHeaderCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
						  ForumSearchManager forumSearchManager){
		super(licensingSupport);
		this.forumSearchManager = forumSearchManager;
	}
	
	public boolean shouldDisplay(Page page) {		
		return forumSearchManager.isForumHeaderOn();
	}
}

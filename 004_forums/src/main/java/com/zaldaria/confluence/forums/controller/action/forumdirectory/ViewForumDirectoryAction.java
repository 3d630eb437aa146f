/*
 * Backs the forum directory page. viewForumDirectory only returns SUCCESS, and the view pulls the
 * forum list through getAllForums, which passes the query to the injected ForumSearchManager.
 * License checks come from the LicensedAction parent.
 */
package com.zaldaria.confluence.forums.controller.action.forumdirectory;

import com.zaldaria.confluence.forums.controller.action.licensing.LicensedAction;
import com.zaldaria.confluence.forums.service.search.ForumSearchManager;
import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.view.beans.ForumDirectory;
import com.atlassian.xwork.ParameterSafe;

import java.util.List;

/**
 * Template page for displaying forums
 */
public class ViewForumDirectoryAction extends LicensedAction {

	private ForumSearchManager forumSearchManager;
	
	@ParameterSafe
	public String viewForumDirectory() {
		return SUCCESS;
	}
	
	@ParameterSafe
	public List<ForumDirectory> getAllForums() throws InvalidSearchQueryException{
		// Nothing is cached here, so each call repeats the search. An InvalidSearchQueryException
		// passes straight to the caller.
		return forumSearchManager.getAllForumDirectory();
	}

	@ParameterSafe
	public void setForumSearchManager(ForumSearchManager forumSearchManager) {
		this.forumSearchManager = forumSearchManager;
	}	
	
}

/*
 * Web action that sends anonymous visitors to the "login" result and signed-in users to SUCCESS,
 * with no other permission check.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class TemplateAction extends ConfluenceActionSupport {

	@Override
	public String doDefault() throws Exception {
		if (getRemoteUser() == null)
			return "login";
		return SUCCESS;

	}

	@Override
	public boolean isPermitted() {
		return true;
	}
}

/*
 * Writes the HTML-encoded username of the user profile being shown, inline. It does so only when
 * the Builder decorator data equals profile and the current action is a user profile action. In
 * every other case, including a missing global helper, it writes an empty string.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class ProfileUsernameMacro extends BuilderMacro {

	public boolean isInline() {
		return true;
	}

	public boolean hasBody() {
		return false;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		String decorator = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.decorator");
		String username = null;
		if ("profile".equalsIgnoreCase(decorator)) {
			GlobalHelper helper = getGlobalHelper(renderContext);
			if (helper != null) {
				// The action type check guards the cast, so any other action leaves the username
				// null.
				if (helper.getAction() instanceof AbstractUserProfileAction) {
					username = ((AbstractUserProfileAction) helper.getAction()).getUsername();
				}
			}
		}

		return username == null ? "" : GeneralUtil.htmlEncode(username);
	}
}

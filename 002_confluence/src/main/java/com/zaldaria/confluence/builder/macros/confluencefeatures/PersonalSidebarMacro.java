/*
 * Renders the personal sidebar template only on content inside a personal space, and only when the
 * current user may view that space's owner. execute calls builderPanel first and then narrows the
 * render context step by step: helper, page context, space content, personal space, permission.
 * Failing any step yields an empty string.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderVelocityMacro;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionHelper;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceUtils;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class PersonalSidebarMacro extends BuilderVelocityMacro
{
	/**
	 * Set via setPermissionHelper and used without a null check in execute.
	 */
	private PermissionHelper permissionHelper;
	
	public void setPermissionHelper(PermissionHelper permissionHelper)
	{
		this.permissionHelper = permissionHelper;
	}
	
	public String getVelocityFilename()
	{
		return "/templates/builder/macros/personal-sidebar.vm";
	}
	
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		builderPanel(renderContext);
		GlobalHelper helper = getGlobalHelper(renderContext);
		if (helper != null && renderContext instanceof PageContext)
		{
			ContentEntityObject ceo = ((PageContext) renderContext).getEntity();
			if (ceo instanceof SpaceContentEntityObject)
			{
				Space space = ((SpaceContentEntityObject) ceo).getSpace();
				
				if (space.isPersonal())
				{
					// The owner's username is derived from the personal space key. The owner user
					// is then looked up through the helper's action and checked against the remote
					// user.
					String username = SpaceUtils.getUsernameFromPersonalSpaceKey(space.getKey());
					ConfluenceActionSupport action = helper.getAction();
					if (permissionHelper.canView(action.getRemoteUser(), action.getUser(username)))
						return super.execute(parameters, body, renderContext);
				}
			}
		}
		
		return "";
	}
}

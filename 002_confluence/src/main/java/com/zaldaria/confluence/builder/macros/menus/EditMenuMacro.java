package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

/**
 * Allows a custom edit menu to be inserted into the page. Can be used in conjunction with viewmenu.
 * 
 * If hideanon=true then only logged in users will see the edit menu.
 */
public class EditMenuMacro extends ViewEditMenuMacro
{
	private LayoutManager layoutManager;

	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		boolean hideAnon = "true".equalsIgnoreCase((String) parameters.get("hideanon"));
		if (hideAnon)
		{
			User user = getRemoteUser();
			if (user == null)
			{
				return "";
			}
		}

		Layout layout = layoutManager.getFlattenedLayout(renderContext);
		if (layout != null)
		{
			String editMenu = layout.getHmenu().getEditMenu();
			if (editMenu != null && editMenu.length() != 0)
			{
				if (editMenu.indexOf("{editmenu") > -1)
				{
					throw new MacroException("Recursive macros are not permitted!");
				}
				return subRenderer.render(editMenu, renderContext, RenderMode.suppress(258L));
			}
		}

		return "";
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}

}

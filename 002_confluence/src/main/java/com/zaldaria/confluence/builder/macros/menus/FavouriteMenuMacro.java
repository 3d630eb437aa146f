package com.zaldaria.confluence.builder.macros.menus;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Converts the given body into a favourites stars menu.
 * 
 * Customisations from the layout can be made to the menu using the common
 * {menuitem} parameters e.g. class, subclass, id, subid
 */
public class FavouriteMenuMacro extends MenuItemMacro
{
	private SubRenderer subRenderer;

	public void setSubRenderer(SubRenderer subRenderer)
	{
		this.subRenderer = subRenderer;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		String as = "{compound-menuitem:fav-menu|flat=true|imginside=true}";
		body = subRenderer.render(as, renderContext, RenderMode.ALL) + body;
		return super.execute(parameters, body, renderContext);
	}

}

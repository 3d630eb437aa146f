package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * A separator between the items of a menu. The menuitem and menubar around
 * it tidy the separators up: two in a row become one, and none is left
 * first or last.
 */
public class MenuSeparatorMacro extends BuilderMacro
{
	public boolean isInline()
	{
		return false;
	}

	public boolean hasBody()
	{
		return false;
	}

	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		return "<li class=\"menu-separator\"> </li>";
	}
}

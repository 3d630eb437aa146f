package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;

/**
 * Common base of the view and edit menu macros, which render the menu wiki text configured in the
 * layout. Neither takes a body.
 */
public abstract class ViewEditMenuMacro extends BuilderMacro
{
	protected SubRenderer subRenderer;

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

	public void setSubRenderer(SubRenderer subRenderer)
	{
		this.subRenderer = subRenderer;
	}
}

/*
 * Renders the title of the page or blog post being viewed, HTML-encoded, as a block macro with no
 * body; any other context renders nothing.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * The title of the page or blog post being shown; nothing where no page or
 * blog post is shown.
 */
public class PageTitleMacro extends BuilderMacro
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
		ContentEntityObject ceo = null;
		// Only a PageContext carries the content entity. Other render contexts leave ceo null, and
		// instanceof is false for null, so they fall through to the empty string.
		if (renderContext instanceof PageContext)
		{
			ceo = ((PageContext) renderContext).getEntity();
		}
		if (ceo instanceof AbstractPage)
		{
			return GeneralUtil.htmlEncode(ceo.getTitle());
		}

		return "";
	}
}

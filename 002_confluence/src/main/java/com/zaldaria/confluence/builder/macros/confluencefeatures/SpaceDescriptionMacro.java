/*
 * Renders a space's wiki-markup description as XHTML. The space is picked by parameter or by the
 * page being rendered, and the result is an empty string when the space is not found.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class SpaceDescriptionMacro extends BuilderMacro
{

	/**
	 * A single shared render mode, built once, that every description render is restricted to.
	 */
	private static final RenderMode rm = RenderMode.suppress(256L);

	private WikiStyleRenderer wikiStyleRenderer;

	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
	{
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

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
		// The positional parameter wins over space=, which in turn wins over the page's own space
		// key.
		String spacekey = (String) parameters.get("0");
		if (spacekey == null)
			spacekey = (String) parameters.get("space");
		if (spacekey == null && renderContext instanceof PageContext)
		{
			spacekey = ((PageContext) renderContext).getSpaceKey();
		}
		Space space = spaceManager.getSpace(spacekey);
		
		if (space != null)
		{
			// The description is rendered in its own page context, not the caller's, with rm
			// pushed onto that context first.
			PageContext pageContext = space.getDescription().toPageContext();
			pageContext.pushRenderMode(rm);
			return wikiStyleRenderer.convertWikiToXHtml(pageContext,space.getDescription().getContent());
		}
		
		return "";
	}
}

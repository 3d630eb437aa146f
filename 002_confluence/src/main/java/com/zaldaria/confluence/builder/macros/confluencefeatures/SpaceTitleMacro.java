/*
 * Returns a space's display title or the site title, wrapped in optional prefix and postfix text.
 * The space comes from space= or from the page being rendered. sitetitle=true forces the site
 * title, and global=false suppresses the site title when no space is found.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class SpaceTitleMacro extends BuilderMacro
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
		String spaceKey = (String) parameters.get("space");
		if (spaceKey == null && renderContext instanceof PageContext)
		{
			spaceKey = ((PageContext) renderContext).getSpaceKey();
		}
		Space space = null;
		if (spaceKey != null)
		{
			space = spaceManager.getSpace(spaceKey);
		}
		boolean forceSiteTitle = "true".equalsIgnoreCase((String) parameters.get("sitetitle"));
		boolean exceptGlobal = "false".equalsIgnoreCase((String) parameters.get("global"));
		
		// Prefix and postfix default to empty and are concatenated as given, without HTML
		// encoding.
		String prefix = (String) parameters.get("prefix");
		if (prefix == null)
			prefix = "";
		String postfix = (String) parameters.get("postfix");
		if (postfix == null)
			postfix = "";

		// with no space and the global title excluded, just return 
		// a blank string.
		if (space == null && exceptGlobal)
			return "";
		
		// When a space is present, global=false has no effect: sitetitle=true plus global=false on
		// a page in a space still returns the site title. Missing global settings or a missing
		// space description both end in an empty string.
		if (space == null || forceSiteTitle)
		{
			Settings settings = settingsManager.getGlobalSettings();
			if (settings != null)
				return prefix + settings.getSiteTitle() + postfix;
		}
		else
		{
			SpaceDescription sd = space.getDescription();
			if (sd != null)
			{
				return prefix + GeneralUtil.htmlEncode(sd.getDisplayTitle()) + postfix;
			}
		}
		
		return "";
	}
}

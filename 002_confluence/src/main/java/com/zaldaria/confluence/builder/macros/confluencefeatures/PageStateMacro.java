/*
 * Renders the page-state Velocity template with the current page entity as page. Outside a page
 * context it outputs nothing.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class PageStateMacro extends BuilderMacro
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
		Map velocityContext = MacroUtils.defaultVelocityContext();
		
		// Only a PageContext carries an entity. Other render contexts skip the template entirely
		// and fall through to the empty result.
		if (renderContext instanceof PageContext)
		{
			velocityContext.put("page", ((PageContext)renderContext).getEntity());
			try
			{
				return VelocityUtils.getRenderedTemplate("/templates/builder/macros/pagestate.vm", velocityContext);
			}
			catch (RuntimeException e)
			{
				System.out.println("STACK TRACE: velocityRender with the content:\n");
				e.printStackTrace();
				// Template RuntimeExceptions are printed, then wrapped in a MacroException without
				// a message.
				throw new MacroException(e);
			}
		}
		
		return "";
	}
}

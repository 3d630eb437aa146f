/*
 * Renders the labels editor Velocity template for a page being viewed, and renders nothing
 * otherwise. execute reads the builder mode and a labels string from builder data kept on the
 * render context. It passes the labels string and the global helper into the template.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.PageHelper;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class LabelsMacro extends BuilderMacro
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
		GlobalHelper helper = getGlobalHelper(renderContext);
		String mode = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.mode");
		// Only a PageHelper qualifies, and the three editing modes are compared
		// case-insensitively. A null mode matches none of them, so the editor still renders when
		// no mode was stored.
		if (helper instanceof PageHelper && 
			!("edit".equalsIgnoreCase(mode) ||
			  "create-page".equalsIgnoreCase(mode) ||
			  "create-blogpost".equalsIgnoreCase(mode)))
		{
			Map velocityContext = MacroUtils.defaultVelocityContext();
			
			String labelsString = (String) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.labelsString");
			
			velocityContext.put("helper", helper);
			velocityContext.put("labelsString", labelsString);

			try
			{
				return VelocityUtils.getRenderedTemplate("/templates/builder/macros/labels-editor.vm", velocityContext);
			}
			catch (RuntimeException e)
			{
				System.out.println("STACK TRACE: velocityRender with the content:\n");
				e.printStackTrace();
				// Any RuntimeException from the template is printed, then rethrown wrapped with a
				// message.
				throw new MacroException("Error rendering labels editor template", e);
			}
		}
		
		return "";
	}
}

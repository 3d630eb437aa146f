/*
 * Emits the literal text {welcome-message} in place of the macro, ignoring parameters, body and
 * render context.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class WelcomeMessageMacro extends BaseMacro
{

	public boolean hasBody()
	{
		return false;
	}

	/**
	 * No body render mode is given, which matches hasBody returning false.
	 */
	public RenderMode getBodyRenderMode()
	{
		return null;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		return "{welcome-message}";
	}

}

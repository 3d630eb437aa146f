/*
 * Records, in the render context's builder data, whether the left or right sidebar should be
 * collapsed and whether that collapse is forced, and renders nothing itself. The first unnamed
 * parameter picks the sidebar, and both flags are stored under keys that end with the normalised
 * sidebar name.
 */
package com.zaldaria.confluence.builder.macros.layouts;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Allows the left and right sidebars to be configured
 */
public class SidebarMacro extends BuilderMacro
{
	public boolean isInline()
	{
		return true;
	}

	public boolean hasBody()
	{
		return false;
	}

	public RenderMode getBodyRenderMode()
	{
		return RenderMode.NO_RENDER;
	}

	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		builderPanel(renderContext);

		String sidebar = (String) parameters.get("0");
		if (sidebar == null)
		{
			throw new MacroException("A sidebar is required");
		}
		// Matching ignores case: left or leftSidebar become leftSidebar, and right or rightSidebar
		// become rightSidebar. Any other value passes through unchanged as the key suffix, so top
		// gives zaldaria.builder.sidebarCollapsed.top.
		if ("left".equalsIgnoreCase(sidebar) || "leftSidebar".equalsIgnoreCase(sidebar))
		{
			sidebar = "leftSidebar";
		}

		if ("right".equalsIgnoreCase(sidebar) || "rightSidebar".equalsIgnoreCase(sidebar))
		{
			sidebar = "rightSidebar";
		}

		// collapse takes precedence over collapsed when both are given. A missing or non-true
		// value gives false, so collapse=yes counts as not collapsed.
		String collapse = (String) parameters.get("collapse");
		if (collapse == null)
		{
			collapse = (String) parameters.get("collapsed");
		}

		boolean collapseSidebar = "true".equalsIgnoreCase(collapse);
		boolean force = "true".equalsIgnoreCase((String) parameters.get("force"));

		// Both flags are written on every call, including when they are false.
		BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.sidebarCollapsed." + sidebar);
		BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.forceSidebarCollapsed." + sidebar);
		BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.sidebarCollapsed." + sidebar, collapseSidebar);
		BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.forceSidebarCollapsed." + sidebar, force);

		return "";
	}
}

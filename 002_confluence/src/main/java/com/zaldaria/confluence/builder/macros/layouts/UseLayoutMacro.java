/*
 * Selects the layout for the page being rendered by storing the given layout id in builder data,
 * and the latch parameter can store that id in the HTTP session or store null there. Each call
 * first clears any earlier layout choice and the panel caches, so a call without an id leaves no
 * layout id in builder data. The layout manager must be injected through its setter before execute
 * runs; it is used only to check that the id exists.
 */
package com.zaldaria.confluence.builder.macros.layouts;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.BuilderVelocityHelper;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.xwork.ActionContext;

import java.util.Map;

/**
 * Allows a layout to be assigned and latched (using the Http session) to
 * the current page
 */
public class UseLayoutMacro extends BuilderMacro
{
	private LayoutManager layoutManager;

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

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.layout");
		BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.layoutId");

		BuilderVelocityHelper.clearPanelCaches(renderContext);

		// An unknown id fails the macro before anything is stored, but the clearing above has
		// already happened by then.
		String layoutId = (String) parameters.get("0");
		if (layoutId != null)
		{
			if (layoutManager.getLayout(layoutId) == null)
			{
				throw new MacroException("Unable to locate layout with id: " + layoutId);
			}
			BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.layoutId", layoutId);
		}

		// latch=true stores the current layoutId in the session, which is null when no id was
		// given. Any other non-null latch value stores null there. When there is no session, latch
		// is ignored.
		String latch = (String) parameters.get("latch");
		if (latch != null)
		{
			// latch the layout to the session...
			@SuppressWarnings("unchecked")
			Map session = ActionContext.getContext().getSession();
			if (session != null)
			{
				if ("true".equalsIgnoreCase(latch))
				{
					// add the layout to the session
					BuilderUtils.putInHttpSession(renderContext, "zaldaria.builder.layoutId", layoutId);
				}
				else
				{
					// remove the layout from the session
					BuilderUtils.putInHttpSession(renderContext, "zaldaria.builder.layoutId", null);
				}
			}
		}

		return "";
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}

}

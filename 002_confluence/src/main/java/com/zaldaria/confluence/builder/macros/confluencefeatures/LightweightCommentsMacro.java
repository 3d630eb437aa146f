/*
 * Renders the lightweight comments template after copying the flattened layout's show-comments
 * flag into the HTTP session. The session write happens before super.execute, so the value is
 * already stored when rendering starts.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.macros.BuilderVelocityMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import javax.servlet.ServletRequest;

public class LightweightCommentsMacro extends BuilderVelocityMacro
{
	/**
	 * Set through setLayoutManager and dereferenced in execute without a null check, so it must be
	 * set before the macro runs.
	 */
	private LayoutManager layoutManager;
	
	public String getVelocityFilename()
	{
		return "/templates/builder/macros/comments-lightweight.vm";
	}
	
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		Layout layout = layoutManager.getFlattenedLayout(renderContext);
		
		ServletRequest req = BuilderUtils.getRequest(renderContext);

		// store the layout's show-comments flag in the session when enabled and not already stored
		if (layout != null && layout.getShowComments() != null && layout.getShowComments()
				&& !layout.getShowComments().equals(BuilderUtils.getFromHttpSession(req, "confluence.show.comments")))
		{
			// Only a true flag is ever written. A false or null flag leaves any existing session
			// value untouched, and a true value already stored skips the write.
			BuilderUtils.putInHttpSession(req, "confluence.show.comments", layout.getShowComments());
		}
		
		return super.execute(parameters, body, renderContext);
	}

	public void setLayoutManager(LayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}
}

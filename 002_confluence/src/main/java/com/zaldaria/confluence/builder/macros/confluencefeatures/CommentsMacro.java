/*
 * Before rendering comments.vm through the parent class, copies the layout's show-comments flag
 * into the HTTP session when the flag is on. A false or unset flag leaves any existing session
 * value as it is.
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

public class CommentsMacro extends BuilderVelocityMacro {
	private LayoutManager layoutManager;

	@Override
	public String getVelocityFilename() {
		return "/templates/builder/macros/comments.vm";
	}

	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		Layout layout = layoutManager.getFlattenedLayout(renderContext);

		// Store the layout's show-comments setting in the session when it is enabled.
		ServletRequest req = BuilderUtils.getRequest(renderContext);

		// Checking for null first avoids unboxing a null Boolean. Only a true value is ever
		// written.
		if (layout != null && layout.getShowComments() != null && layout.getShowComments())
			BuilderUtils.putInHttpSession(req, "confluence.show.comments", layout.getShowComments());

		return super.execute(parameters, body, renderContext);
	}

	public void setLayoutManager(LayoutManager lm) {
		layoutManager = lm;
	}
}

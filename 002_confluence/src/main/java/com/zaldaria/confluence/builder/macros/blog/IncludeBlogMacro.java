/*
 * Renders the content of a single blog post in place of the macro. The post is found from the
 * unnamed first parameter and a space key, which comes from the "space" parameter or else from the
 * page being rendered. The lookup and rendering are done by getBlogPost and renderInContext from
 * BlogMacro.
 */
package com.zaldaria.confluence.builder.macros.blog;

import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class IncludeBlogMacro extends BlogMacro {

	@Override
	public boolean isInline() {
		return false;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		// Parameter "0" is the macro's unnamed default argument; both a missing value and an empty
		// string are rejected before any lookup.
		String blogString = (String) parameters.get("0");
		if (blogString == null || blogString.length() == 0) {
			throw new MacroException("A blog to be included is required");
		}
		String space = (String) parameters.get("space");
		// An explicit "space" parameter wins; the current page's space is used only when the
		// render context is a PageContext.
		if (space == null && renderContext instanceof PageContext) {
			space = ((PageContext) renderContext).getSpaceKey();
		}
		if (space == null) {
			throw new MacroException("A space must be defined");
		}

		BlogPost blog = getBlogPost(blogString, space);

		if (blog == null) {
			throw new MacroException("Unable to locate blog post for: " + blogString);
		}

		// The post's stored content is handed to renderInContext together with the post itself.
		return renderInContext(blog.getContent(), blog);
	}
}

/*
 * Read-only view of the current content, render context, space and request URL that a substitution
 * function gets when a token is expanded.
 */
package com.zaldaria.confluence.builder.substitution;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;

public interface SubstitutionContext {
	ContentEntityObject getEntity();

	ContentEntityObject getEntity(String climb);

	RenderContext getRenderContext();

	Space getSpace();

	String getSpaceKey();

	String getCurrentUrl();
}

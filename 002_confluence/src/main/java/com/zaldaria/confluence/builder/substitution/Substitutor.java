/*
 * Expands tokens in text using the entity, space, URL, values and functions set on it beforehand.
 * Each setter returns a Substitutor, so calls can be chained before replace.
 */
package com.zaldaria.confluence.builder.substitution;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;

public interface Substitutor {
	String replace(String source);

	Substitutor setEntity(ContentEntityObject entity);

	Substitutor setRenderContext(RenderContext renderContext);

	Substitutor setSpace(Space space);

	Substitutor setSpaceKey(String spaceKey);

	Substitutor setCurrentUrl(String currentUrl);

	Substitutor put(String key, String value);

	Substitutor put(String key, SubstitutionFunction fn);
}

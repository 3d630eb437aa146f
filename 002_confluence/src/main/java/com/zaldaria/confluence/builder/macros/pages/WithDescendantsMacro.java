/*
 * Forces the "down" direction onto `WithPageMacro` and adds descendant-named placeholders that map
 * onto the same "ceoid" and "ceotitle" keys. The override does not call the superclass version, so
 * aliases such as %withpageid% are not added by it.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

public class WithDescendantsMacro extends WithPageMacro {

	/**
	 * @see com.zaldaria.confluence.builder.macros.pages.WithPageMacro#getReplacements(java.util.HashMap)
	 */
	@Override
	protected HashMap getReplacements(HashMap replacements) {

		if (replacements == null) {
			replacements = new HashMap();
		}

		replacements.put("%descendantid%", "ceoid");
		replacements.put("%descendanttitle%", "ceotitle");
		replacements.put("%descendantname%", "ceotitle");

		replacements.put("%withdescendantid%", "ceoid");
		replacements.put("%withdescendanttitle%", "ceotitle");
		replacements.put("%withdescendantname%", "ceotitle");

		return replacements;

	}

	/**
	 * @see com.zaldaria.confluence.builder.macros.pages.WithPageMacro#execute(java.util.Map, java.lang.String, com.atlassian.renderer.RenderContext)
	 */
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// Overwrites any user-supplied direction in the caller's own map before delegating.
		parameters.put("direction", "down");
		return super.execute(parameters, body, renderContext);
	}

}

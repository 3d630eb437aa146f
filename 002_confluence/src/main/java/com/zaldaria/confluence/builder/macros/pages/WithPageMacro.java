/*
 * Renders the macro body once per content object returned by the inherited `getPages`,
 * concatenating the results in list order. When nothing is found, the "default" parameter is
 * resolved and the body is rendered once for it. Failing that, the result is an empty string. The
 * ancestor, descendant and sibling subclasses differ only in the direction they force and the
 * placeholder names they add.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WithPageMacro extends PagesMacro {

	/**
	 * @see com.zaldaria.confluence.builder.macros.pages.PagesMacro#getReplacements(java.util.HashMap)
	 */
	@Override
	protected HashMap getReplacements(HashMap replacements) {

		// Accepts null and starts a new map, so callers may pass either an existing map or
		// nothing.
		if (replacements == null) {
			replacements = new HashMap();
		}

		replacements.put("%withceoid%", "ceoid");
		replacements.put("%withceotitle%", "ceotitle");
		replacements.put("%withceoname%", "ceotitle");

		replacements.put("%withpageid%", "ceoid");
		replacements.put("%withpagetitle%", "ceotitle");
		replacements.put("%withpagename%", "ceotitle");

		return replacements;

	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, RenderContext)
	 */
	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		// Defaults to "single" only when the key is absent; an explicit value, even an empty one,
		// is kept.
		if (!parameters.containsKey("searchMode")) {
			parameters.put("searchMode", "single");
		}

		List targetPages = getPages(parameters, renderContext);

		// render the body for each page found

		if (targetPages != null && targetPages.size() > 0) {

			StringBuffer output = new StringBuffer();

			for (Iterator iterator = targetPages.iterator(); iterator.hasNext();) {

				ContentEntityObject ceo = (ContentEntityObject)iterator.next();

				output.append(renderInContext(body, ceo));

			}

			return output.toString();

		}

		// use the default if we can't find it

		else {

			Map params = new HashMap();
			// The default is passed as positional parameter "0" to `getCEO`; when "default" is
			// missing, the value stored is null.
			params.put("0", parameters.get("default"));

			ContentEntityObject defaultPage = getCEO(params, renderContext, "@self");

			if (defaultPage != null) {

				return renderInContext(body, defaultPage);

			}

		}

		// Reached when no page is found and the default also fails to resolve.
		return "";

	}

}

/*
 * Renders a reset button whose label comes from the params map, falling back to "Clear" when that
 * entry is missing or empty.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class ClearMacro extends AbstractControlMacro {

	public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
		String title = (String) params.get(": = | RAW | = :");
		if( !TextUtils.stringSet(title))
			title = "Clear";
		return "<input type=RESET value='" + escapeAttribute(title) + "'  />";
	}

	/**
	 * escapeHtml leaves apostrophes alone, so single quotes are replaced separately because the
	 * attribute is single-quoted; for example, Don't becomes Don&#39;t.
	 */
	private static String escapeAttribute(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

}

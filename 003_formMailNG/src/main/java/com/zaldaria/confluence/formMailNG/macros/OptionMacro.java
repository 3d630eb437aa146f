/*
 * Renders one option element for a select. The body is the visible text, and it is also the
 * submitted value when no value parameter is given.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class OptionMacro extends AbstractControlMacro {

	public boolean hasBody() { return true; }
	public RenderMode getBodyRenderMode() { return NO_FIRST_PARA; }

	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		String value = (String) params.get("value");
		// Only a missing value falls back to the body; an empty value parameter is kept, so value=
		// gives an option with an empty value.
		if( value == null)
			value = body;
		String selectedString = (String) params.get("selected");
		boolean selected = false;
		// Boolean.valueOf ignores case, so selected=True marks the option; any other text leaves
		// it unselected.
		if(selectedString != null && Boolean.valueOf(selectedString))
			selected = true;
		if( selected)
			return new StringBuffer()
					.append("<option value='").append(escapeAttribute(value)).append("' selected='true'>")
					.append(body)
					.append("</option>\n").toString();
		else
			return new StringBuffer()
					.append("<option value='").append(escapeAttribute(value)).append("'>")
					.append(body)
					.append("</option>\n").toString();
}

	/**
	 * Escapes HTML, then single quotes, because the value attribute is delimited by single quotes.
	 */
	private static String escapeAttribute(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

}

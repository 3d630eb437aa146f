/*
 * Renders HTML-escaped body text, wrapped in a label element tied to a field id when the for
 * parameter is present.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class LabelMacro extends AbstractControlMacro {

	public boolean hasBody() { return true; }

	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		String forId = (String) params.get("for");
		// Without for, the text is still escaped and followed by a newline but has no label
		// markup. An empty for still produces a label.
		if( forId == null)
			return new StringBuffer().append( StringEscapeUtils.escapeHtml( body)).append( "\n").toString();
		else {
			return new StringBuffer()
					.append("<label for='").append(escapeAttribute(forId)).append("'>")
					.append(StringEscapeUtils.escapeHtml(body))
					.append("</label>\n").toString();
}
	}

	private static String escapeAttribute(String value) {
		return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}

}

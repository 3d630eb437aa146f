/*
 * Renders a select element whose options come from its body. Only macros are rendered in the body,
 * so nested option macros supply the entries, and the shared attributes come from ControlSettings.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class SelectMacro extends AbstractControlMacro {

	public boolean hasBody() { return true; }
	public RenderMode getBodyRenderMode() { return MACROS_ONLY; }

    @SuppressWarnings("unchecked")
	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
    	String nullOption = "";
    	String nullLabel = (String) params.get("nullLabel");
    	// An optional nullLabel adds a first option with an empty value. For example,
    	// nullLabel=Choose gives <option value=''>Choose</option> ahead of the body options.
    	if( nullLabel != null)
    		nullOption = new StringBuffer().append("<option value=''>").append( StringEscapeUtils.escapeHtml( nullLabel)).append("</option>").toString();
		return new StringBuffer()
				.append("<select ").append( new ControlSettings( params).getHTML()).append(">")
				.append( nullOption)
				.append( body)
				.append("</select>").toString();
	}

}

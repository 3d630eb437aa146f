/*
 * Renders a plain button that hands submission of the enclosing FormMailNG form to the client-side
 * script. Its label comes from the params map, and it takes optional class and style attributes.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class SubmitMacro extends AbstractControlMacro {

    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
        String title = (String) params.get(": = | RAW | = :");
        // When that entry starts with value= or contains a pipe, the value parameter is read
        // instead. If the result is missing or empty, the label falls back to "Send".
        if( TextUtils.stringSet(title) && (title.startsWith("value=") || title.indexOf("|") > -1))
        	title = (String) params.get("value");
		if( !TextUtils.stringSet(title))
			title = "Send";
		String htmlExtras = "";
        String cssClass = (String) params.get("cssClass");
        if( TextUtils.stringSet( cssClass))
        	htmlExtras += "class='" + escapeAttribute(cssClass) + "' ";
        String cssStyle = (String) params.get("cssStyle");
        if( TextUtils.stringSet( cssStyle))
        	htmlExtras += "style='" + escapeAttribute(cssStyle) + "' ";
        // type='button' does not submit the form by itself. The onclick passes submission to the
        // script only when a FormMailNG instance exists.
        return new StringBuffer()
        		.append( "<input type='button' value='").append( escapeAttribute(title)).append( "' ")
        		.append( htmlExtras)
                .append( "onclick='if (FormMailNG.instances.length > 0) { FormMailNG.getInstance(this).submit(); }' />")
                .toString();
    }

    private static String escapeAttribute(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

}

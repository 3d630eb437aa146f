/*
 * Renders an image input that hands submission of the enclosing FormMailNG form to the client-side
 * script. It requires src and alt, and takes optional class and style attributes, all single-quote
 * escaped.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Map;

public class SubmitImageMacro extends AbstractControlMacro {

    public String execute(Map params, String body, RenderContext renderContext) throws MacroException {
    	String src = (String) params.get("src");
    	if( !TextUtils.stringSet(src))
    		throw new MacroException( "You must specify an src for the image (as an image link).");
    	// Accepts absolute sources starting with http, or a wiki-style !/path whose leading ! is
    	// stripped, so !/images/send.png becomes /images/send.png; any other form fails the macro.
    	if( !src.startsWith("http")) {
    		if( src.startsWith("!/"))
    			src = src.substring(1);
    		else
    			throw new MacroException("Unsupported src (http* or !/relative/path accepted): " + src);
    	}
    	String alt = (String) params.get("alt");
    	if( !TextUtils.stringSet(alt))
    		throw new MacroException( "You must specify an alt text for the image.");
    	// Each optional attribute ends with a space so the next attribute stays separated from it.
    	String htmlExtras = "";
        String cssClass = (String) params.get("cssClass");
        if( TextUtils.stringSet( cssClass))
        	htmlExtras += "class='" + escapeAttribute(cssClass) + "' ";
        String cssStyle = (String) params.get("cssStyle");
        if( TextUtils.stringSet( cssStyle))
        	htmlExtras += "style='" + escapeAttribute(cssStyle) + "' ";
        // The handler always returns false so the image input does not trigger the browser's own
        // submission, and it calls submit only when at least one FormMailNG instance exists.
        return new StringBuffer()
        		.append( "<input type='image' src='").append( escapeAttribute(src)).append( "' alt='").append( escapeAttribute(alt)).append("'")
        		.append( htmlExtras)
        		.append( "onclick='if (FormMailNG.instances.length > 0) { FormMailNG.getInstance(this).submit(); } return false;' />")
        		.toString();
    }

    private static String escapeAttribute(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

}

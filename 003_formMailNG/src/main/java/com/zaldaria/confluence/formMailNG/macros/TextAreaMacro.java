/*
 * Renders a textarea whose initial content is the macro body, prepared in one of three ways chosen
 * by renderValue, plus the shared attributes from ControlSettings.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

public class TextAreaMacro extends AbstractControlMacro {

	private SubRenderer subRenderer;

	public void setSubRenderer( SubRenderer subRenderer) {
		this.subRenderer = subRenderer;
	}

	public boolean hasBody() { return true; }

	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		String renderValue = (String) params.get("renderValue");
		// The default is to do no rendering at all, what we get is what should be used
    	if( "wiki".equals( renderValue))
    		body = subRenderer.render(body,renderContext, NO_FIRST_PARA);
        // Wiki and Velocity output are used as produced, while any other renderValue, including
        // none, HTML-escapes the raw body. The velocity option needs a PageContext because of the
        // cast below.
        if( "velocity".equals( renderValue)) {
			Map velocityContext = new HashMap();
			velocityContext.put("user", AuthenticatedUserThreadLocal.getUser());
			velocityContext.put("ceo", ((PageContext)renderContext).getEntity());
    		body = VelocityUtils.getRenderedContent(body, velocityContext);
        } else if( !"wiki".equals( renderValue))
        	body = StringEscapeUtils.escapeHtml( body);
        // ControlSettings is built only here, so a missing name is reported after the body has
        // already been rendered.
        return new StringBuffer().append("<textarea ").append( new ControlSettings(params).getHTML()).append("/>")
        		.append( body).append("</textarea>").toString();
	}

}

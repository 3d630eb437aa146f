/*
 * Renders a single input element of type text, checkbox, radio or hidden, combining a value, an
 * optional checked flag and the shared attributes from ControlSettings. The value comes from the
 * value parameter. When that is empty, it comes instead from a Velocity template in vtlValue,
 * rendered with the current user and page entity and then HTML-escaped.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.zaldaria.confluence.formMailNG.FormMailUtils;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.HashMap;
import java.util.Map;

public class InputMacro extends AbstractControlMacro {

	public boolean isInline() { return false; }

	@SuppressWarnings("unchecked")
	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		String type = (String) params.get("type");
		// Any other type, including a missing one, fails the macro before ControlSettings runs.
		if( !( "text".equals( type) || "checkbox".equals( type) || "radio".equals( type) || "hidden".equals( type)))
			throw new MacroException( "Invalid type [" + type + "], valid types are: text, checkbox, radio, hidden");
		String value = (String) params.get("value");
		value = FormMailUtils.escapedNotNull( value);
		// The template is used only when value is missing or empty after escapedNotNull.
		if( !TextUtils.stringSet( value)) {
			String vtlValue = (String) params.get("vtlValue");
			if( TextUtils.stringSet( vtlValue)) {
				Map velocityContext = new HashMap();
				velocityContext.put("user", AuthenticatedUserThreadLocal.getUser());
				// vtlValue needs a PageContext: any other render context makes this cast throw.
				velocityContext.put("ceo", ((PageContext)renderContext).getEntity());
				value = VelocityUtils.getRenderedContent(vtlValue, velocityContext);
				if( value != null)
					value = StringEscapeUtils.escapeHtml( value).replace("'", "&#39;");
			}
		}
		String checkedString = (String) params.get("checked");
		boolean checked = false;
		// Boolean.valueOf ignores case, so checked=TRUE works here, unlike required in
		// ControlSettings.
		if(checkedString != null && Boolean.valueOf(checkedString))
			checked = true;

		// checked is emitted only for checkbox and radio; on text or hidden it is ignored.
		if( ("checkbox".equals( type) || "radio".equals( type)) && checked) {
			return new StringBuffer().append("<input type='").append(type).append("' ").append(
					new ControlSettings(params).getHTML())
					.append(" value='").append(value).append("' checked='true' />").toString();
		} else
			return new StringBuffer().append("<input type='").append(type).append("' ").append(
					new ControlSettings(params).getHTML())
					.append(" value='").append(value).append("'/>").toString();
	}

}

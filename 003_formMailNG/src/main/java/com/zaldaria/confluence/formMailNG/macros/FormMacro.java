/*
 * Renders the outer form that wraps the field macros and connects it to the client-side FormMailNG
 * script. execute registers a temporary form-mail record with FormMailManager and stores its id in
 * the render context under FORM_RENDERING while the body is sub-rendered, then removes it. Nested
 * macros such as SuccessMacro read that id to attach settings to the same record, and the same key
 * rejects a form placed inside a form. Collaborators arrive through setters, and the manager falls
 * back to the shared instance when none was injected.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.zaldaria.confluence.formMailNG.FormMailManager;
import com.zaldaria.confluence.formMailNG.FormMailUtils;
import com.zaldaria.confluence.formMailNG.model.TempFormMail;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

public class FormMacro extends AbstractControlMacro {
	protected static final String FORM_RENDERING = "FormMailNG:Rendering";

	private AttachmentManager attachmentManager;
	private SubRenderer subRenderer;
	private FormMailManager formMailManager;

	public FormMailManager getFormMailManager() {
		if(formMailManager==null)
			formMailManager = FormMailManager.getInstance();
		return formMailManager;
	}

	public void setFormMailManager( FormMailManager formMailManager) {
		this.formMailManager = formMailManager;
	}

	public void setSubRenderer( SubRenderer subRenderer) {
		this.subRenderer = subRenderer;
	}

	public void setAttachmentManager( AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public boolean hasBody() { return true; }

	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		if( renderContext.getParams().containsKey(FORM_RENDERING))
			throw new MacroException("You cannot render a FormMailNG form inside of a FormMailNG form!");

		ContentEntityObject ceo = null;
		if( renderContext instanceof PageContext)
			ceo = ((PageContext)renderContext).getEntity();
		// ceo stays null when the render context is not a PageContext, so in that case the record
		// is generated with a null entity.
		TempFormMail tempFormMail = getFormMailManager().generateTempFormMail(params, ceo);
		// This must be set before the body is rendered, because nested macros look up the record
		// through this key.
		renderContext.addParam( FORM_RENDERING, tempFormMail.getId());

		StringBuffer output = FormMailUtils.getPresetOutput(renderContext);

		// The random 20-character suffix gives the form element its own DOM id, so the script
		// below can find this form even when a page holds several.
		String randomString = RandomStringUtils.randomAlphanumeric( 20);
		output.append( "<div>");
		output.append( "<form id='formMailNG!").append( randomString).append( "' onsubmit='FormMailNG.getInstance(this).submit(); return false;'>\n");
		// render the body without the first paragraph
		output.append( subRenderer.render( body, renderContext, NO_FIRST_PARA));
		output.append( "</form>\n");
		output.append( "</div>"); // closing surrounding div
		output.append( "<script type=\"text/javascript\">");
		output.append("Ext.EventManager.onDocumentReady( function () { new FormMailNG('").append(tempFormMail.getId()).append("', document.getElementById('formMailNG!").append(randomString).append("')); } );");
		output.append( "</script>");

		// Clears the marker so that a later form on the same page is not rejected as nested.
		renderContext.getParams().remove(FORM_RENDERING);
		
		return output.toString();
	}

}

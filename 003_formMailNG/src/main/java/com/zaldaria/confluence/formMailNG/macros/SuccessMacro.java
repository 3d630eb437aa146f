/*
 * Captures the body of a success block inside a FormMailNG form and stores it as success HTML on
 * the temporary record that the enclosing FormMacro created. It produces no markup of its own.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.zaldaria.confluence.formMailNG.FormMailManager;
import com.zaldaria.confluence.formMailNG.model.TempFormMail;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class SuccessMacro extends AbstractControlMacro  {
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

	public boolean hasBody() { return true; }

	@SuppressWarnings("unchecked")
	public String execute( Map params, String body, RenderContext renderContext) throws MacroException {
		// FormMacro sets this key only while rendering its own body, so this macro fails when used
		// anywhere else.
		if( !renderContext.getParams().containsKey(FormMacro.FORM_RENDERING))
			throw new MacroException("You cannot render the {mail-success} macro outside of a FormMailNG form!");

        String id = (String) renderContext.getParams().get(FormMacro.FORM_RENDERING);
        TempFormMail tempFormMail = getFormMailManager().getTempFormMail( id);
        // With render=wiki, the body is rendered to HTML first; otherwise it is stored exactly as
        // written.
        if( "wiki".equals(params.get("render")))
        	body = subRenderer.render(body,renderContext, NO_FIRST_PARA);
        tempFormMail.getFormMailCustom().setSuccessHTML( body);

		// Returns an empty string so the success content does not appear in the page itself.
		return "";
	}
}

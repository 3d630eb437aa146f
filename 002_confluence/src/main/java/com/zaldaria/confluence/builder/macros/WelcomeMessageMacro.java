/*
 * Shows the site's welcome message from the content facade when one is set. When the message is
 * null or empty, it falls back to rendering the welcome-message Velocity template through the
 * parent macro's execute.
 */
package com.zaldaria.confluence.builder.macros;

import com.atlassian.confluence.util.ContentFacade;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class WelcomeMessageMacro extends BuilderVelocityMacro {

	private ContentFacade contentFacade;
	
    public WelcomeMessageMacro() {
        super();
    }
    
    public void setContentFacade(ContentFacade contentFacade) {
        this.contentFacade = contentFacade;
    }

    @Override
	public String getVelocityFilename() {
        return "/templates/builder/macros/welcome-message.vm";
    }

    @Override
    public String execute(Map parameters, String body,
    		              RenderContext renderContext)
    		                      throws MacroException {
    	String welcome = contentFacade.getWelcomeMessage();
    	if (welcome == null || welcome.length() == 0) { 
    		return super.execute(parameters, body, renderContext);
    	} else {
    		return welcome;
    	}
    }

}

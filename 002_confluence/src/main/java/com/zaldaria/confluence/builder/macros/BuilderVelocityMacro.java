/*
 * Base for builder macros that render a Velocity template and take no body. execute first enforces
 * the builder-panel check, then fills the default Velocity context with the helper, the sitemesh
 * page from builder data, the captcha and settings managers, and a date formatter. Finally it
 * renders the file named by the subclass's getVelocityFilename.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.CaptchaManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.module.sitemesh.parser.FastPage;

import java.util.Map;

public abstract class BuilderVelocityMacro extends BuilderMacro {
    private CaptchaManager captchaManager;

    public void setCaptchaManager(CaptchaManager captchaManager) {
        this.captchaManager = captchaManager;
    }

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Returns the filename of the velocity template
     */
    public abstract String getVelocityFilename();

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
    	builderPanel(renderContext);
        // Starts from the platform's default context, so any keys it already holds are available
        // to the template as well.
        Map velocityContext = MacroUtils.defaultVelocityContext();
    	GlobalHelper helper = getGlobalHelper(renderContext); 
        // Each optional object is added only when non-null, so a template may find any of these
        // keys absent.
        if (helper!=null) {
        	velocityContext.put("helper",helper);
        }
        FastPage sitemeshPage = (FastPage) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.sitemeshPage");
        if (sitemeshPage!=null) {
        	velocityContext.put("sitemeshPage",sitemeshPage);
        }
        if (captchaManager!=null) {
        	velocityContext.put("captchaManager",captchaManager);
        }
        if (settingsManager!=null) {
        	velocityContext.put("settingsManager",settingsManager);
		}
        // A date formatter already in the default context is kept; otherwise one is taken from the
        // current action, when that action is a ConfluenceActionSupport.
        if (!velocityContext.containsKey("dateFormatter")) {
            Object action = velocityContext.get("action");
            if (action!=null && action instanceof ConfluenceActionSupport) {
            	velocityContext.put("dateFormatter", ((ConfluenceActionSupport)action).getDateFormatter());
            }
        }
        try {
    		// Runtime failures from rendering are printed to standard output with their stack
    		// trace and rethrown wrapped in a MacroException.
    		return VelocityUtils.getRenderedTemplate(getVelocityFilename(),velocityContext);
        }
        catch (RuntimeException e) {
        	System.out.println("STACK TRACE: velocityRender with the content:\n");
        	e.printStackTrace();
    		throw new MacroException(e);
        }
    }
}

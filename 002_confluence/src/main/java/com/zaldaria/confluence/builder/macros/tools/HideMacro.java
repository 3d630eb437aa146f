package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.macros.ContextCheckMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Hides content based on usernames, groups etc
 *
 */
public class HideMacro extends ContextCheckMacro {
    
    /* (non-Javadoc)
     * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map,
     * java.lang.String, com.atlassian.renderer.RenderContext)
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        //Check the current context
        if (!checkContext(parameters, renderContext)) {
            //We can display the content
            String output = wikiRender(body, renderContext);
            if ((output != null) && (output.length() != 0)) {
                return output;
            }
        }
        
        // User is not allowed to view the current content
        return "";
    }
}

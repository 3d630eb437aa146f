package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.macros.ContextCheckMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Renders the body of this macro only if the referenced context(s) are satisfied<p>
 *
 * The show macro controls whether or not the content in the body of its tag pair will be rendered based
 * on contexts in effect for the enclosing layout.<br>
 * This can be used to render different content depending on the type of page being viewed, or on
 * the current user details.<br>
 * 
 */
public class ShowMacro extends ContextCheckMacro {

    @SuppressWarnings("unchecked")
    public String execute(Map parameters, String body, RenderContext context) throws MacroException {

        // The body is rendered only when the contexts match. Otherwise it is never evaluated, so
        // macros inside it do not run.
        if (checkContext(parameters, context)) {
            // Defer evaluation to the body
            String content = wikiRender(body, context);
            // A null render result comes back as an empty string.
            if (content != null && content.length() != 0) {
                return content;
            }
        }

        return "";
    }
}

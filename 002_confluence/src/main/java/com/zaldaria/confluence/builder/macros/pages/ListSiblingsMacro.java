/*
 * Lists a page's siblings. It reuses the page-list rendering with the direction fixed to
 * "siblings" and adds sibling-named placeholders that map to the generic "ceoid" and "ceotitle"
 * keys.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

public class ListSiblingsMacro extends ListPagesMacro {

    /**
     * Fills the given map, or a new one if it is null. It does not call the ListPagesMacro
     * version, so only these six keys are added. Both the name and the title placeholders map to
     * "ceotitle".
     */
    protected HashMap getReplacements(HashMap replacements) {
        if (replacements == null) {
            replacements = new HashMap();
        }
        replacements.put("%siblingid%", "ceoid");
        replacements.put("%siblingtitle%", "ceotitle");
        replacements.put("%siblingname%", "ceotitle");
        replacements.put("%listsiblingid%", "ceoid");
        replacements.put("%listsiblingtitle%", "ceotitle");
        replacements.put("%listsiblingname%", "ceotitle");
        return replacements;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Writes into the caller's map and overrides any "direction" the user supplied.
        parameters.put("direction", "siblings");
        return super.execute(parameters, body, renderContext);
    }
}

/*
 * Lists a page's ancestors. It reuses the page-list rendering with the direction fixed to "up" and
 * adds ancestor-named placeholders that map to the generic "ceoid" and "ceotitle" keys.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

public class ListAncestorsMacro extends ListPagesMacro {

    /**
     * Fills the given map, or a new one if it is null. It does not call the ListPagesMacro
     * version, so only these six keys are added. Both the name and the title placeholders map to
     * "ceotitle".
     */
    protected HashMap getReplacements(HashMap replacements) {
        if (replacements == null) {
            replacements = new HashMap();
        }
        replacements.put("%ancestorid%", "ceoid");
        replacements.put("%ancestortitle%", "ceotitle");
        replacements.put("%ancestorname%", "ceotitle");
        replacements.put("%listancestorid%", "ceoid");
        replacements.put("%listancestortitle%", "ceotitle");
        replacements.put("%listancestorname%", "ceotitle");
        return replacements;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // Writes into the caller's map and overrides any "direction" the user supplied.
        parameters.put("direction", "up");
        return super.execute(parameters, body, renderContext);
    }
}

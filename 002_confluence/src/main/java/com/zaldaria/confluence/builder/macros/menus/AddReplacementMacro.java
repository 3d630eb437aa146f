/*
 * Collects named replacement values into a map kept in builder data under
 * zaldaria.builder.replacements. The macro body becomes the value for the name given as the first
 * parameter. Each call starts from the map already stored, or from a new one if none is stored,
 * then adds the entry and writes the map back.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows replacements to be defined
 * e.g. {addreplacement:replacement}replacementvalue{addreplacement}
 * then simply use {replacement} in the menus and it will be substituted with
 * the replacement value.
 */
public class AddReplacementMacro extends BuilderMacro
{
    public boolean isInline()
    {
        return true;
    }

    public boolean hasBody()
    {
        return true;
    }

    public RenderMode getBodyRenderMode()
    {
        return RenderMode.suppress(256L);
    }

    /**
     * The first definition wins: a name that is already present keeps its earlier value, so
     * defining the same name twice keeps the first body. A null body is stored as a null value for
     * a new name.
     */
    @SuppressWarnings("unchecked")
	private void addReplacement(HashMap<String, String> replacements, String key, String value)
    {
        if (!replacements.keySet().contains(key))
        {
            replacements.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
    {
        String name = (String) parameters.get("0");
        if (name == null || name.length() == 0)
        {
            throw new MacroException("A replacement name is required");
        }

        // The stored object is cast without a check, so anything other than a HashMap under this
        // key fails with ClassCastException.
        HashMap<String, String> replacements = (HashMap<String, String>) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.replacements");
        if (replacements == null)
        {
            replacements = new HashMap<String, String>();
        }
        addReplacement(replacements, name, body);

        // A newly created map only reaches later calls once it is written back here.
        BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.replacements");
        BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.replacements", replacements);

        return "";
    }
}

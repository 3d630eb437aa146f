package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.themes.ColourScheme;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns the theme colours for the supplied space, in a map keyed by colour name.
 * 
 */
public class ColourSchemeAction extends BuilderJsonAction {

    private String spaceKey;

    @Override
    public String execute() {

        Map<String, Object> colours = new HashMap<String, Object>();
        ColourScheme scheme = BuilderUtils.getColourScheme(spaceKey);

        // Fetch and store the colours in a map
        for (String key : ColourScheme.ORDERED_KEYS) {
            // Keys are read in ColourScheme.ORDERED_KEYS order, but the HashMap does not keep that
            // order in the result.
            colours.put(key, scheme.get(key));
        }

        return success(colours);
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
}

// Stand-in for the host: the site's colour scheme and the spaces' own, held for one run. Saving one
// tells the listeners with a ColourSchemeChangedEvent.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import host.Host;

import java.util.HashMap;
import java.util.Map;

public class ColourSchemeManager {
    private ColourScheme globalColourScheme = new ColourScheme();
    private final Map<String, ColourScheme> spaceColourSchemes = new HashMap<>();

    public ColourScheme getGlobalColourScheme() { return globalColourScheme; }

    /** The space's own colour scheme; null when it has none. */
    public ColourScheme getSpaceColourScheme(String spaceKey) { return spaceColourSchemes.get(spaceKey); }

    public void saveGlobalColourScheme(ColourScheme scheme) {
        globalColourScheme = scheme;
        Host.get().events.publish(new ColourSchemeChangedEvent(this));
    }

    /** Gives the space its own colour scheme; null takes it away. */
    public void saveSpaceColourScheme(String spaceKey, ColourScheme scheme) {
        if (scheme == null) spaceColourSchemes.remove(spaceKey);
        else spaceColourSchemes.put(spaceKey, scheme);
        Host.get().events.publish(new ColourSchemeChangedEvent(this));
    }
}

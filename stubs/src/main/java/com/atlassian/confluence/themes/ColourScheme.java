// Stand-in for the host: the colours of the site's or a space's look, by key (CSS colour values).
package com.atlassian.confluence.themes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColourScheme {
    public static final String TOP_BAR = "colour.topbar";
    public static final String SPACE_NAME = "colour.spacename";
    public static final String HEADING_TEXT = "colour.headingtext";
    public static final String LINK = "colour.link";
    public static final String BORDER = "colour.border";
    public static final String NAV_BACKGROUND = "colour.navbg";
    public static final String NAV_TEXT = "colour.navtext";
    public static final String NAV_SELECTED_BACKGROUND = "colour.navselectedbg";
    public static final String NAV_SELECTED_TEXT = "colour.navselectedtext";

    /** Every colour key, in the order the host lists them. */
    public static final List<String> ORDERED_KEYS = List.of(TOP_BAR, SPACE_NAME, HEADING_TEXT, LINK, BORDER,
            NAV_BACKGROUND, NAV_TEXT, NAV_SELECTED_BACKGROUND, NAV_SELECTED_TEXT);

    private static final Map<String, String> DEFAULTS = Map.of(TOP_BAR, "#003366", SPACE_NAME, "#999999",
            HEADING_TEXT, "#003366", LINK, "#003366", BORDER, "#3c78b5", NAV_BACKGROUND, "#3c78b5",
            NAV_TEXT, "#ffffff", NAV_SELECTED_BACKGROUND, "#ffffff", NAV_SELECTED_TEXT, "#000000");

    private final Map<String, String> colours = new LinkedHashMap<>();

    /** The colour of the key: the one set, else the host's default; null for an unknown key. */
    public String get(String key) { return colours.getOrDefault(key, DEFAULTS.get(key)); }

    public void set(String key, String colour) {
        if (colour == null) colours.remove(key);
        else colours.put(key, colour);
    }
}

// Stand-in for the host: which colour scheme a space uses: the global one (the default), the
// space's own ("custom") or its theme's ("theme").
package com.atlassian.confluence.setup.settings;

public class ColourSchemesSettings {
    public static final String GLOBAL = "global";
    public static final String CUSTOM = "custom";
    public static final String THEME = "theme";

    private String colourSchemeType = GLOBAL;

    public String getColourSchemeType() { return colourSchemeType; }

    public void setColourSchemeType(String colourSchemeType) { this.colourSchemeType = colourSchemeType; }
}

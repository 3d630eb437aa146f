// Stand-in for the host: one space's settings.
package com.atlassian.confluence.setup.settings;

public class SpaceSettings {
    private final String spaceKey;
    private boolean disableLogo;
    private final ColourSchemesSettings colourSchemesSettings = new ColourSchemesSettings();

    public SpaceSettings(String spaceKey) { this.spaceKey = spaceKey; }

    public String getSpaceKey() { return spaceKey; }

    public boolean isDisableLogo() { return disableLogo; }

    public void setDisableLogo(boolean disableLogo) { this.disableLogo = disableLogo; }

    public ColourSchemesSettings getColourSchemesSettings() { return colourSchemesSettings; }
}

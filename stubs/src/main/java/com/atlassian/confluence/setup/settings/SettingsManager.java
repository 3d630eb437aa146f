// Stand-in for the host: holds the site's global settings for one run.
package com.atlassian.confluence.setup.settings;

public class SettingsManager {
    private final Settings globalSettings = new Settings();

    public Settings getGlobalSettings() { return globalSettings; }
}

// Stand-in for the host: holds the site's global settings and each space's settings for one run.
package com.atlassian.confluence.setup.settings;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
    private Settings globalSettings = new Settings();
    private final Map<String, SpaceSettings> spaceSettings = new HashMap<>();
    private GlobalDescription globalDescription;

    /** A copy of the global settings: changes to it count once given to updateGlobalSettings. */
    public Settings getGlobalSettings() { return new Settings(globalSettings); }

    public void updateGlobalSettings(Settings settings) { globalSettings = new Settings(settings); }

    /** The space's settings, made with the defaults when first asked for. */
    public SpaceSettings getSpaceSettings(String spaceKey) {
        return spaceKey == null ? null : spaceSettings.computeIfAbsent(spaceKey, SpaceSettings::new);
    }

    public void updateSpaceSettings(SpaceSettings settings) { spaceSettings.put(settings.getSpaceKey(), settings); }

    /** The site's description, made and kept with the host's content the first time it is asked for. */
    public GlobalDescription getGlobalDescription() {
        if (globalDescription == null) {
            globalDescription = new GlobalDescription();
            globalDescription.setTitle(globalSettings.getSiteTitle());
            host.Host.get().pages.saveContentEntity(globalDescription, null);
        }
        return globalDescription;
    }
}

// Stand-in for the host: the site's theme and each space's, by the complete key of a theme module,
// held for one run; the themes to choose from are the theme modules the host registered.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {
    private final List<ThemeModuleDescriptor> themes = new ArrayList<>();
    private final Map<String, String> spaceThemeKeys = new HashMap<>();
    private String globalThemeKey;

    /** Makes a theme module of a loaded plug-in available. */
    public void addThemeDescriptor(ThemeModuleDescriptor descriptor) { themes.add(descriptor); }

    public List<ThemeModuleDescriptor> getAvailableThemeDescriptors() { return new ArrayList<>(themes); }

    /** The site's theme; null for the host's default look. */
    public String getGlobalThemeKey() { return globalThemeKey; }

    public void setGlobalTheme(String themeKey) { globalThemeKey = themeKey; }

    /** The space's own theme; null when the space uses the site's. */
    public String getSpaceThemeKey(String spaceKey) { return spaceThemeKeys.get(spaceKey); }

    /** Sets the space's own theme; null (or "") makes it use the site's again. */
    public void setSpaceTheme(String spaceKey, String themeKey) {
        if (themeKey == null || themeKey.isEmpty()) spaceThemeKeys.remove(spaceKey);
        else spaceThemeKeys.put(spaceKey, themeKey);
    }
}

package com.zaldaria.confluence.builder.conditions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * Builder Condition checks whether the current space uses the Site Builder theme
 *
 */
public class BuilderSpaceCondition implements Condition {

    private static final Logger log = Logger.getLogger(BuilderSpaceCondition.class.getName());
    /**
     * Compared case-insensitively with the resolved theme key. A space with no theme of its own
     * matches only when the global theme is this key.
     */
    public static final String THEME_KEY = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";

    private ThemeManager themeManager;

    /**
     * Must be set before shouldDisplay runs, because it is used whenever a theme key is looked up.
     */
    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void init(Map params) throws PluginParseException {
    }

    /**
     * Determine if the current space requested uses Site Builder
     *
     * @param contextMap The context map
     * @return true if it uses else false
     */
    public boolean shouldDisplay(Map contextMap) {

        // Try to get the current space from the context
        Space currentSpace = (Space) contextMap.get("space");
        // The "space" entry wins. The helper is consulted only when that entry is absent.
        if (currentSpace == null) {

            // If not try and get it using a global helper provided by the context
            GlobalHelper helper = (GlobalHelper) contextMap.get("helper");
            if (helper == null) {
                // If not provided then create a new one
                helper = new GlobalHelper();

                log.debug("No global helper found - creating new one");
            }
            // Use the helper to get the space
            currentSpace = helper.getSpace();
        }

        // Phew, hopefully that gave us a space
        String themeId = null;
        // When no space is found, the space lookup is skipped and the global theme decides.
        if (currentSpace != null) {
            // Get the current space theme
            themeId = themeManager.getSpaceThemeKey(currentSpace.getKey());
        }

        // If no theme is defined yet...
        if (themeId == null || themeId.length() == 0) {
            // Get the global theme
            themeId = themeManager.getGlobalThemeKey();
        }


        // equalsIgnoreCase below returns false for a null themeId, so a missing global theme hides
        // the item instead of failing.
        log.debug("Space has theme id: " + themeId);

        // Determine if space's theme is the Builder theme
        return BuilderSpaceCondition.THEME_KEY.equalsIgnoreCase(themeId);
    }
}

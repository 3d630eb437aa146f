// Stand-in for the host: a user's preferences read from the user's properties (see
// UserAccessor#getPropertySet); anonymous users have the site's defaults.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.opensymphony.module.propertyset.PropertySet;

public class ConfluenceUserPreferences {
    public static final String TIME_ZONE = "confluence.user.time.zone";

    private final PropertySet properties;

    public ConfluenceUserPreferences(PropertySet properties) { this.properties = properties; }

    /** The time zone the user chose, or the host's default. */
    public TimeZone getTimeZone() {
        String id = properties == null ? null : properties.getString(TIME_ZONE);
        return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getInstance(id);
    }

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(getTimeZone(), formatSettingsManager, localeManager);
    }
}

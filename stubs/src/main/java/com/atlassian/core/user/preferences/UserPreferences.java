// Stand-in for the host: a user's preferences, read by key.
package com.atlassian.core.user.preferences;

public interface UserPreferences {
    /** The preference's value, or null when the user has none. */
    String getString(String key);
}

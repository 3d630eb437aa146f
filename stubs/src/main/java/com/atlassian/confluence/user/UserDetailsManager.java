// Stand-in for the host: string properties of users, held in memory for one run.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

import java.util.LinkedHashMap;
import java.util.Map;

public class UserDetailsManager {
    /** User name to its properties. */
    private final Map<String, Map<String, String>> properties = new LinkedHashMap<>();

    public String getStringProperty(User user, String key) {
        if (user == null) return null;
        Map<String, String> own = properties.get(user.getName());
        return own == null ? null : own.get(key);
    }

    public void setStringProperty(User user, String key, String value) {
        properties.computeIfAbsent(user.getName(), n -> new LinkedHashMap<>()).put(key, value);
    }
}

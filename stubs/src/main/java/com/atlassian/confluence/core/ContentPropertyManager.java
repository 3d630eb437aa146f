// Stand-in for the host: string properties of content, held in memory for one run.
package com.atlassian.confluence.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentPropertyManager {
    /** Content id to its properties. */
    private final Map<Long, Map<String, String>> properties = new LinkedHashMap<>();

    public String getStringProperty(ContentEntityObject content, String key) {
        Map<String, String> own = properties.get(content.getId());
        return own == null ? null : own.get(key);
    }

    public void setStringProperty(ContentEntityObject content, String key, String value) {
        properties.computeIfAbsent(content.getId(), id -> new LinkedHashMap<>()).put(key, value);
    }

    public void removeProperty(ContentEntityObject content, String key) {
        Map<String, String> own = properties.get(content.getId());
        if (own != null) own.remove(key);
    }

    public Map<Long, Map<String, String>> getProperties() { return properties; }
}

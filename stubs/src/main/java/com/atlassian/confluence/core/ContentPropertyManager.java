// Stand-in for the host: string and text properties of content, held in memory for one run.
package com.atlassian.confluence.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentPropertyManager {
    /** Content id to its properties. */
    private final Map<Long, Map<String, String>> properties = new LinkedHashMap<>();
    /** Content id to its text properties: long values, kept apart from the string ones. */
    private final Map<Long, Map<String, String>> textProperties = new LinkedHashMap<>();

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

    public String getTextProperty(ContentEntityObject content, String key) {
        Map<String, String> own = textProperties.get(content.getId());
        return own == null ? null : own.get(key);
    }

    public void setTextProperty(ContentEntityObject content, String key, String value) {
        textProperties.computeIfAbsent(content.getId(), id -> new LinkedHashMap<>()).put(key, value);
    }

    public Map<Long, Map<String, String>> getTextProperties() { return textProperties; }
}

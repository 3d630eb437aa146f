// Stand-in for the host: the I18nResolver the host hands in, reading the texts from properties
// bundles on the class path. A key with no text is given back as it is.
package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PropertiesI18nResolver implements I18nResolver {
    private final Map<String, String> texts = new TreeMap<>();

    /** Adds the texts of a properties file on the class path, e.g. "i18n/forums.properties". */
    public void addBundle(String resource) throws IOException {
        try (InputStream in = PropertiesI18nResolver.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IOException("no bundle " + resource + " on the class path");
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String key : props.stringPropertyNames()) texts.put(key, props.getProperty(key));
        }
    }

    public String getText(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    public String getText(String key, Serializable... arguments) {
        String text = texts.get(key);
        if (text == null) return key;
        return arguments == null || arguments.length == 0 ? text : MessageFormat.format(text, (Object[]) arguments);
    }

    public Map<String, String> getAllTranslationsForPrefix(String prefix) {
        Map<String, String> found = new TreeMap<>();
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            if (entry.getKey().startsWith(prefix)) found.put(entry.getKey(), entry.getValue());
        }
        return found;
    }
}

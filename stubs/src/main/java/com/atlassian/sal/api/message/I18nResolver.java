// Stand-in for the host: turns message keys into the texts of the plug-in's language bundles.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.util.Map;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);

    /** Every key that starts with the prefix, with its text. */
    Map<String, String> getAllTranslationsForPrefix(String prefix);
}

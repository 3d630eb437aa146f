// Stand-in for the host: the texts of one locale.
package com.atlassian.confluence.util.i18n;

import java.util.ResourceBundle;

public interface I18NBean {
    /** The text of the key; the key itself when there is none. */
    String getText(String key);

    /** The text of the key with {0}, {1}… replaced by the arguments. */
    String getText(String key, Object[] args);

    ResourceBundle getResourceBundle();
}

// Stand-in for the host: hands out the texts of a locale. The stand-in host has one set of texts
// (the loaded plug-in's i18n bundles), whatever the locale.
package com.atlassian.confluence.util.i18n;

import host.Host;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class I18NBeanFactory {
    public I18NBean getI18NBean(Locale locale) { return new HostI18NBean(); }

    public I18NBean getI18NBean() { return getI18NBean(Locale.getDefault()); }

    private static class HostI18NBean implements I18NBean {
        public String getText(String key) { return Host.get().i18n.getText(key); }

        public String getText(String key, Object[] args) {
            String text = getText(key);
            return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
        }

        public ResourceBundle getResourceBundle() {
            Map<String, String> texts = Host.get().i18n.getAllTranslationsForPrefix("");
            return new ResourceBundle() {
                protected Object handleGetObject(String key) { return texts.get(key); }

                public Enumeration<String> getKeys() { return Collections.enumeration(texts.keySet()); }
            };
        }
    }
}

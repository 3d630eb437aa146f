// Stand-in for the host: the language of the site and of each user; the stand-in host speaks
// English, unless a user's "confluence.user.locale" property names another locale (e.g. "de_DE").
package com.atlassian.confluence.languages;

import com.atlassian.user.User;
import host.Host;

import java.util.Locale;

public class LocaleManager {
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    public Locale getSiteDefaultLocale() { return DEFAULT_LOCALE; }

    /** The user's locale; the site's for anonymous users and users who chose none. */
    public Locale getLocale(User user) {
        String tag = user == null ? null : Host.get().users.getPropertySet(user).getString("confluence.user.locale");
        return tag == null || tag.isEmpty() ? getSiteDefaultLocale() : Locale.forLanguageTag(tag.replace('_', '-'));
    }
}

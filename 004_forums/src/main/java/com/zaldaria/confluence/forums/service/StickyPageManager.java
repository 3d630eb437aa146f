/*
 * Interface for marking and unmarking pages as sticky, checking the flag, and checking whether a
 * user may change it.
 */
package com.zaldaria.confluence.forums.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;

public interface StickyPageManager {

    void markPageAsSticky(AbstractPage abstractPage);

    void removeStickyForPage(AbstractPage abstractPage);

    boolean isPageMarkedAsSticky(AbstractPage topic);

    boolean hasUpdateStickyPermission(User user, AbstractPage page);
}

/*
 * Reads and changes a forum page's lock and sticky flags, delegating locks to ForumManager and
 * sticky marks to StickyPageManager. It also reports a page's forum role in one PageStatus. The
 * update methods compare with the current state first and write only on a real change.
 * removeAllForumProperties clears topic flags under a forum before it removes the forum itself.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultPageStatusManager implements PageStatusManager {

    private final ForumManager forumManager;
    private final StickyPageManager stickyPageManager;

    @Autowired
    public DefaultPageStatusManager(ForumManager forumManager, StickyPageManager stickyPageManager) {
        this.forumManager = forumManager;
        this.stickyPageManager = stickyPageManager;
    }

    @Override
    public void updateLockedStatus(AbstractPage page, boolean newStatus) {
        // Already in the requested state, so lockPage or unlockPage is not called.
        if (forumManager.isPageLocked(page) == newStatus) {
            return;
        }

        if (newStatus) {
            forumManager.lockPage(page);
        } else {
            forumManager.unlockPage(page);
        }
    }

    @Override
    public void updateStickyStatus(AbstractPage page, boolean newStatus) {
        // Skips the write when nothing changes; a sticky change rewrites a content property and
        // reindexes the page through PagePropertySupport.
        if (stickyPageManager.isPageMarkedAsSticky(page) == newStatus) {
            return;
        }

        if (newStatus) {
            stickyPageManager.markPageAsSticky(page);
        } else {
            stickyPageManager.removeStickyForPage(page);
        }
    }

    @Override
    public boolean getLockedStatus(AbstractPage page) {
        return forumManager.isPageLocked(page);
    }

    @Override
    public boolean getStickyStatus(AbstractPage page) {
        return stickyPageManager.isPageMarkedAsSticky(page);
    }

    @Override
    public PageStatus getPageStatus(AbstractPage page) {
        boolean isPage = page instanceof Page;
        // The forum and sub-forum checks need a Page, so other AbstractPage kinds report false for
        // both. Topic, locked and sticky are checked for any page.
        boolean forum = isPage && forumManager.isForum((Page) page);
        boolean subForum = isPage && forumManager.isSubForum((Page) page);
        boolean topic = forumManager.isTopic(page);
        boolean locked = forumManager.isPageLocked(page);
        boolean sticky = stickyPageManager.isPageMarkedAsSticky(page);

        return new PageStatus(forum, subForum, topic, locked, sticky);
    }

    @Override
    public boolean areAllPagesForums(List<AbstractPage> pages) {
        // Stops at the first non-forum page; an empty list returns true.
        for (AbstractPage page : pages) {
            PageStatus pageStatus = getPageStatus(page);
            if (!pageStatus.isForum()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void removeAllForumProperties(Page forumPage) {
        if (forumPage != null) {
            // Only topic descendants have their sticky mark and lock cleared, and other
            // descendants are left as they are. A null forumPage does nothing.
            for (Page descendant : forumPage.getDescendents()) {
                if (forumManager.isTopic(descendant)) {
                    stickyPageManager.removeStickyForPage(descendant);
                    forumManager.unlockPage(descendant);
                }
            }
            forumManager.removeForum(forumPage);
        }
    }
}

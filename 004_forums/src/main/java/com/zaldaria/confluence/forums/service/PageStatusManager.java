/*
 * Interface for reading and changing the forum-related status of pages (locked, sticky) and for
 * summarising a page's role as forum, sub-forum or topic in a single PageStatus value.
 */
package com.zaldaria.confluence.forums.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;

import java.util.List;

public interface PageStatusManager {
    /**
     * Clears every forum property from the given forum page in one call.
     */
    void removeAllForumProperties(Page forum);

    void updateLockedStatus(AbstractPage page, boolean locked);

    void updateStickyStatus(AbstractPage page, boolean sticky);

    boolean getLockedStatus(AbstractPage page);

    boolean getStickyStatus(AbstractPage page);

    PageStatus getPageStatus(AbstractPage topic);

    /**
     * Answers for the whole list at once, so one non-forum page in it decides the result.
     */
    boolean areAllPagesForums(List<AbstractPage> pages);

    /**
     * Immutable snapshot of five independent flags; all fields are final and set only by the
     * constructor, so a PageStatus never changes after getPageStatus builds it.
     */
    class PageStatus {

        private final boolean forum;
        private final boolean subForum;
        private final boolean topic;
        private final boolean locked;
        private final boolean sticky;

        public PageStatus(boolean forum, boolean subForum, boolean topic, boolean locked, boolean sticky) {
            this.forum = forum;
            this.subForum = subForum;
            this.topic = topic;
            this.locked = locked;
            this.sticky = sticky;
        }

        public boolean isForum() {
            return forum;
        }

        public boolean isSubForum() {
            return subForum;
        }

        public boolean isTopic() {
            return topic;
        }

        public boolean isLocked() {
            return locked;
        }

        public boolean isSticky() {
            return sticky;
        }
    }
}

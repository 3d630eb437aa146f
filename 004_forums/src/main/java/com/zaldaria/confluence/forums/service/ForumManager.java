package com.zaldaria.confluence.forums.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.user.User;

import java.util.List;

public interface ForumManager {

    /**
     * A Page argument selects the Page overloads of unmarkAsPageInLockedForum and
     * isParentForumLocked, because Java picks the most specific overload.
     */
    void createForum(Page forum);

    void removeForum(Page forum);

    void addIndexReference(Page forum, AbstractPage indexPage);

    void removeIndexReference(Page forum, Page indexPage);

    boolean hasIndexReference(Page forum);

    void addTopic(AbstractPage topic);

    void removeTopic(AbstractPage topic);

    void unmarkChildrenAsTopic(AbstractPage topic);

    boolean isForum(Page page);

    boolean isSubForum(Page page);

    boolean isTopic(AbstractPage page);

    boolean isPageFromLockedForum(AbstractPage page);

    boolean hasCreateForumPermission(User user, Page page);

    Page getForumForTopic(AbstractPage topic);

    void markAsPageInLockedForum(Page page);

    void unmarkAsPageInLockedForum(Page page);

    void unmarkAsPageInLockedForum(AbstractPage page);

    boolean hasForumFlag(List<Page> pagesToCheck);

    void markAsTopic(List<Page> topicsToMark);

    void removeTopicFlag(List<Page> topicsToUnmark);

    boolean isNewPageEligableAsTopic(AbstractPage pageToCheck);

    /**
     * The three settings are passed together and in this order; swapping the two booleans compiles
     * but stores the wrong flags.
     */
    void updateHeaderConfiguration(boolean displayFrontPageForumHeader, boolean displayForumHeaderSummary, int pageSize);

    boolean getForumHeaderOn();

    boolean getForumSummaryNotification();

    int getForumHeaderSize();

    /**
     * For a given page sets the locked flag and creates
     * a new permission record to allow page administrators edit permission to the page
     * @param page The page to lock
     */
    void lockPage(AbstractPage page);

    /**
     * For a given page removes the 'locked page' page property and
     * also removes the page administrator edit permission record for that page
     * @param page The page to mark as unlocked
     */
    void unlockPage(AbstractPage page);

    boolean isPageLocked(AbstractPage page);

    boolean hasLockingPagePermission(User user, AbstractPage page);

    /**
     * Only removes locks below the page, not on the page itself.
     */
    void unlockPageDescendants(AbstractPage page);

    boolean isParentForumLocked(AbstractPage abstractPage);

    boolean isParentForumLocked(Page page);
}

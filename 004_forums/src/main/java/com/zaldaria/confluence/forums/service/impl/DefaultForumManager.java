/*
 * Keeps forum state as flags and values in Confluence page properties. A root flag marks a forum,
 * a topic flag marks each page under it, a locked-forum flag marks pages inside a locked forum,
 * and a lock flag marks a locked page. A root page also keeps a comma-separated list of referenced
 * page ids. Marking or unmarking a forum cascades to its descendants. Topic lookups walk up the
 * page tree to the nearest forum, and lock checks look for any locked forum ancestor. Header and
 * notification options are stored as strings in global plugin settings.
 */
package com.zaldaria.confluence.forums.service.impl;

import com.zaldaria.confluence.forums.dao.ao.entity.PermissionsConfig;
import com.zaldaria.confluence.forums.dao.repository.PermissionsConfigRepository;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.analytic.event.AnalyticStrategy;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.user.User;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultForumManager implements ForumManager {

    private final AnalyticStrategy analyticStrategy;
    private final ConfluenceIndexer indexer;
    private final PageManager pageManager;
    private final PagePropertySupport propertySupport;
    private final PermissionsConfigRepository permissionsConfigRepository;
    private final PluginSettings pluginSettings;

    @Autowired
    public DefaultForumManager(AnalyticStrategy analyticStrategy,
                               ConfluenceIndexer indexer,
                               PageManager pageManager,
                               PagePropertySupport pagePropertySupport,
                               PermissionsConfigRepository permissionsConfigRepository,
                               PluginSettingsFactory pluginSettingsFactory) {
        this.analyticStrategy = analyticStrategy;
        this.indexer = indexer;
        this.pageManager = pageManager;
        this.permissionsConfigRepository = permissionsConfigRepository;
        // Global settings are created once here and reused by every header setting method.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.propertySupport = pagePropertySupport;
    }

    @Override
    public void createForum(Page rootPage) {
        // Flags the page and then its descendants, which also sends one topic analytic per newly
        // flagged descendant before the forum-creation analytic.
        markAsForum(rootPage);

        // Sends forum creation analytic
        analyticStrategy.reportEventAnalytics(rootPage, "Forum-Action", "Create-Forum");
    }

    @Override
    public void removeForum(Page rootPage) {
        // Clears the forum flag and the topic flag from every descendant that has one, including
        // pages under nested forums.
        removeForumFlag(rootPage);
    }

    @Override
    public void addIndexReference(Page rootPage, AbstractPage page) {
        String references = propertySupport.getStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES");
        // The written id is always the page's id, which equals the root's id when the two are the
        // same page.
        String pageIdStr = rootPage.getId() != page.getId() ? String.valueOf(page.getId()) : String.valueOf(rootPage.getId());

        if(references != null && !references.isEmpty()) {
            // An id already in the list is not added again. Example: "12,34" plus page 56 becomes
            // "12,34,56", while plus page 34 it stays "12,34".
            if(!Arrays.asList(references.split(",")).contains(String.valueOf(page.getId()))) {
                references = references.concat(",").concat(pageIdStr);
                propertySupport.setStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES", references);
            }
        } else {
            // A missing or empty property is replaced by a list holding only this id.
            propertySupport.setStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES", pageIdStr);
        }
    }

    @Override
    public void removeIndexReference(Page rootPage, Page page) {
        String references = propertySupport.getStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES");
        // A substring match is enough to enter this branch, but the filter below compares whole
        // ids. If no entry matches exactly, the same list is written back.
        if(references != null && references.contains(String.valueOf(page.getId()))) {
            // Every entry must parse as a long; every entry equal to the page id is dropped.
            // Example: "12,34" minus 34 becomes "12".
            String[] refsArray = Arrays.stream(references.split(",")).filter(ref -> Long.parseLong(ref) != page.getId()).toArray(String[]::new);
            if(refsArray.length > 0) {
                propertySupport.setStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES", String.join(",", refsArray));
            } else {
                // When the last id is removed, the property is deleted rather than stored empty.
                propertySupport.removePageProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES");
            }
        }
    }

    @Override
    public boolean hasIndexReference(Page rootPage) {
        return propertySupport.getStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES") != null
                && !propertySupport.getStringProperty(rootPage, "com.zaldaria.forum.FORUM_ROOT_PAGE_REFERENCES").isEmpty();
    }

    @Override
    public void addTopic(AbstractPage topicPage) {
        markAsTopic(topicPage);
    }

    @Override
    public void removeTopic(AbstractPage topicPage) {
        // The flag is removed first, so the forced new version already reflects the page without
        // the topic flag.
        removeTopicFlag(topicPage);
        pageManager.saveNewVersion(topicPage, page -> {
            /* add an empty modifier to force a new version */
        });
    }

    @Override
    public void unmarkChildrenAsTopic(AbstractPage forumPage) {
        // Each descendant goes through removeTopic, so each one gets a new version, whether or not
        // it had the topic flag.
        for (AbstractPage page : propertySupport.getDescendants(forumPage)) {
            removeTopic(page);
        }
    }

    @Override
    public boolean isForum(Page page) {
        return hasForumFlag(page);
    }

    @Override
    public boolean isSubForum(Page page) {
        // True only if the page is a forum and at least one ancestor is also a forum.
        return hasForumFlag(page) && hasForumFlag(page.getAncestors());
    }

    @Override
    public boolean isPageFromLockedForum(AbstractPage page) {
        return propertySupport.isPagePropertySet(page, "com.zaldaria.forum.FORUM_PAGE_LOCKED_FORUM");
    }

    @Override
    public boolean hasCreateForumPermission(User user, Page page) {
        return propertySupport.getPermissionsSupport().hasEditPermission(user, page);
    }

    @Override
    public Page getForumForTopic(AbstractPage topicPage) {
        // Non-Page content, such as a blog post, has no forum and yields null.
        if (topicPage instanceof Page) {
            Page parent = ((Page) topicPage).getParent();
            // Walks upward to the nearest forum-flagged ancestor. It returns null when the root is
            // passed without finding one.
            while (parent != null && !hasForumFlag(parent)) {
                parent = parent.getParent();
            }
            return parent;
        }
        return null;
    }

    @Override
    public boolean isTopic(AbstractPage page) {
        // A page carrying both flags counts as a forum, not a topic; null input gives false.
        return page != null && !hasForumFlag(page) && hasTopicFlag(page);
    }

    @Override
    public boolean isNewPageEligableAsTopic(AbstractPage abstractPage) {
        // A page is eligible only when it is new, has a forum ancestor, and has no locked forum
        // ancestor.
        return hasForumFlag(propertySupport.getAncestors(abstractPage)) && abstractPage.isNew() && !isParentForumLocked(abstractPage);
    }

    private void markAsForum(Page page) {
        propertySupport.addPageProperty(page, "com.zaldaria.forum.FORUM_ROOT_PAGE");
        // The list overload skips descendants that already carry the forum or topic flag, so
        // nested forums keep their role.
        markAsTopic(propertySupport.getDescendants(page));
    }

    private void removeForumFlag(Page page) {
        propertySupport.removePageProperty(page, "com.zaldaria.forum.FORUM_ROOT_PAGE");
        removeTopicFlag(propertySupport.getDescendants(page));
    }

    /**
     * Sets the flag and reports the analytic unconditionally. Only the list overload checks for
     * existing flags, so addTopic can report a page twice.
     */
    private void markAsTopic(AbstractPage page) {
        propertySupport.addPageProperty(page, "com.zaldaria.forum.FORUM_TOPIC_PAGE");
        analyticStrategy.reportEventAnalytics(page, "Topic-Action", "Topic-Added");
    }

    private void removeTopicFlag(AbstractPage page) {
        propertySupport.removePageProperty(page, "com.zaldaria.forum.FORUM_TOPIC_PAGE");
    }

    @Override
    public void markAsPageInLockedForum(Page page) {
        propertySupport.addPageProperty(page, "com.zaldaria.forum.FORUM_PAGE_LOCKED_FORUM");
    }

    @Override
    public void unmarkAsPageInLockedForum(Page page) {
        propertySupport.removePageProperty(page, "com.zaldaria.forum.FORUM_PAGE_LOCKED_FORUM");
    }

    @Override
    public void unmarkAsPageInLockedForum(AbstractPage abstractPage) {
        // Reloads the page by id, because the property methods here are given a Page.
        Page page = pageManager.getPage(abstractPage.getId());
        propertySupport.removePageProperty(page, "com.zaldaria.forum.FORUM_PAGE_LOCKED_FORUM");
    }

    private boolean hasForumFlag(AbstractPage page) {
        return propertySupport.isPagePropertySet(page, "com.zaldaria.forum.FORUM_ROOT_PAGE");
    }

    private boolean hasTopicFlag(AbstractPage page) {
        return propertySupport.isPagePropertySet(page, "com.zaldaria.forum.FORUM_TOPIC_PAGE");
    }

    @Override
    public boolean hasForumFlag(List<Page> pages) {
        for (Page page : pages) {
            if (hasForumFlag(page)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void markAsTopic(List<Page> pages) {
        for (Page page : pages) {
            // Forum pages are never flagged as topics, and pages already flagged send no second
            // analytic.
            if (!hasForumFlag(page) && !hasTopicFlag(page)) {
                markAsTopic(page);
            }
        }
    }

    @Override
    public void removeTopicFlag(List<Page> pages) {
        for (Page page : pages) {
            // Only pages that carry the flag are touched.
            if (hasTopicFlag(page)) {
                removeTopicFlag(page);
            }
        }
    }

    @Override
    public void updateHeaderConfiguration(boolean forumHeaderOn, boolean forumSummaryNotification, int forumHeaderSize) {
        // Booleans are stored as "1" or "0" and the size as a decimal string; the getters below
        // read them back in that form.
        this.pluginSettings.put("com.zaldaria.confluence.forums:forum-header-on", forumHeaderOn ? "1" : "0");
        this.pluginSettings.put("com.zaldaria.confluence.forums:forum-header-size", Integer.valueOf(forumHeaderSize).toString());
        this.pluginSettings.put("com.zaldaria.confluence.forums:forum-summary-notification", forumSummaryNotification ? "1" : "0");
    }

    @Override
    public boolean getForumHeaderOn() {
        // An unsaved setting defaults to on, as ForumHeaderUpgradeTask writes it.
        Object headerOnFlag = pluginSettings.get("com.zaldaria.confluence.forums:forum-header-on");
        return headerOnFlag == null || headerOnFlag.toString().equals("1");
    }

    @Override
    public boolean getForumSummaryNotification() {
        Object summaryNotificationFlag = pluginSettings.get("com.zaldaria.confluence.forums:forum-summary-notification");
        // As with the header flag, an unsaved setting reads as enabled.
        return summaryNotificationFlag == null || summaryNotificationFlag.toString().equals("1");
    }

    @Override
    public int getForumHeaderSize() {
        // An unsaved setting defaults to 10, as ForumHeaderUpgradeTask writes it; a saved value
        // must be a decimal integer.
        Object headerSize = pluginSettings.get("com.zaldaria.confluence.forums:forum-header-size");
        return headerSize != null ? Integer.parseInt(headerSize.toString()) : 10;
    }

    /**
     * Locks the supplied page, meaning it can no longer be updated.
     * @param page the page object to be locked.
     */
    @Override
    public void lockPage(AbstractPage page) {
        propertySupport.addPageProperty(page, "com.zaldaria.confluence.forum.FORUM_PAGE_LOCKED");
        // Reindexes so that search results reflect the lock straight away.
        indexer.reIndex(page);
    }

    /**
     * Unlocks the supplied page, allowing it to be updated.
     * @param page the page object to be unlocked.
     */
    @Override
    public void unlockPage(AbstractPage page) {
        propertySupport.removePageProperty(page, "com.zaldaria.confluence.forum.FORUM_PAGE_LOCKED");
        // Clearing the lock also clears the locked-forum marker on all descendants when the page
        // is a forum. This path does not reindex.
        unlockPageDescendants(page);
    }

    /**
     * Performs a check to see whether the supplied page has been locked.
     * @param page the page object to check for a locked flag.
     * @return true if the page is locked.
     */
    @Override
    public boolean isPageLocked(AbstractPage page) {
        return propertySupport.isPagePropertySet(page, "com.zaldaria.confluence.forum.FORUM_PAGE_LOCKED");
    }

    @Override
    public boolean hasLockingPagePermission(User user, AbstractPage page) {

        // The permission needed to lock is chosen per space by the repository and then checked
        // against the user and page.
        PermissionsConfig.PermissionType permissionType = permissionsConfigRepository.getLockingPermissionsForSpace(propertySupport.getSpaceKey(page));
        return propertySupport.getPermissionsSupport().hasPermission(permissionType, user, page);
    }

    /**
     * Removes the locked forum flag from all descendants of the supplied page if it is a forum.
     * @param abstractPage forum base page.
     */
    @Override
    public void unlockPageDescendants(AbstractPage abstractPage) {

        // Reloads the page by id so that its forum flag and descendant list come from the stored
        // page.
        Page page = pageManager.getPage(abstractPage.getId());

        if (isForum(page)) {

            List<Page> descendants = page.getDescendants();

            for (Page child : descendants) {
                unmarkAsPageInLockedForum(child);
            }
        }
    }

    /**
     * Traverses up all parent forums of the supplied page to see whether one has been locked.
     * @param abstractPage the base page to check against all ancestors to see whether one is locked.
     * @return true if one of the ancestors is locked.
     */
    @Override
    public boolean isParentForumLocked(AbstractPage abstractPage) {
        Page page = pageManager.getPage(abstractPage.getId());
        if (page == null) {
            // When no stored page is found, the given object is checked directly if it is a Page;
            // any other type returns false.
            return abstractPage instanceof Page && isParentForumLocked((Page) abstractPage);
        }
        return isParentForumLocked(page);
    }

    @Override
    public boolean isParentForumLocked(Page page) {
        List<Page> ancestors = page.getAncestors();

        // Ancestors are checked in reverse list order. The first forum ancestor with the lock flag
        // gives true; the page's own lock is not considered.
        for (Page parent : Lists.reverse(ancestors)) {
            if (isForum(parent)) {
                if (isPageLocked(parent)) {
                    return true;
                }
            }
        }

        return false;
    }

}

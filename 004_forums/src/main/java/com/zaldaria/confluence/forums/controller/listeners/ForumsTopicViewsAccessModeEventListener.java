package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.converter.json.JsonConverter;
import com.zaldaria.confluence.forums.service.impl.PagePropertySupport;
import com.atlassian.cache.Cache;
import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.event.events.cluster.ClusterAccessModeEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.google.gson.reflect.TypeToken;

import org.springframework.beans.factory.DisposableBean;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/**
 * This management class is responsible for saving topic views stored in the forum cache into the database once the
 * instance is set back to read-write access mode.
 */
public class ForumsTopicViewsAccessModeEventListener implements DisposableBean {

    private static final String FORUMS_TOPIC_VIEWS_CACHE = ForumsCacheName.TOPIC_VIEWS.getCacheName();
    private final PagePropertySupport pagePropertySupport;
    private final ForumsTopicViewsCacheManager forumsTopicViewsCacheManager;
    private final PageManager pageManager;
    private final EventPublisher eventPublisher;
    private final Type type = new TypeToken<Map<String, String>>() {
    }.getType();

    public ForumsTopicViewsAccessModeEventListener(PagePropertySupport pagePropertySupport,
                                                   ForumsTopicViewsCacheManager forumsTopicViewsCacheManager,
                                                   PageManager pageManager, EventPublisher eventPublisher) {
        this.pagePropertySupport = pagePropertySupport;
        this.forumsTopicViewsCacheManager = forumsTopicViewsCacheManager;
        this.pageManager = pageManager;
        this.eventPublisher = eventPublisher;
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * When the instance switches back to read-write mode, the topic views stored in the cache for every topic page are added with the
     * views stored in the database and then the sum is saved into the database. Finally, the topic view cache
     * is cleared.
     * @param clusterAccessModeEvent ClusterAccessModeEvent
     */
    @EventListener
    public void saveTotalViewsAndClearCache(ClusterAccessModeEvent clusterAccessModeEvent) {
        // Any mode other than READ_ONLY is treated as a return to read-write.
        if (clusterAccessModeEvent.getAccessMode() == AccessMode.READ_ONLY) return;

        // Keys are page ids held as strings, and a non-numeric key makes parseLong throw.
        getCachedViewsPerPageMap().keySet().forEach(abstractPageId -> {

            AbstractPage abstractPage = pageManager.getAbstractPage(Long.parseLong(abstractPageId));

            // Pages deleted since their views were cached are skipped, and their cached count
            // stays in the map.
            if (abstractPage == null) return;

            // Saving must come before clearing, because the total reads the cached count.
            saveTotalViewsToDatabase(abstractPage);
            clearCache(abstractPage);
        });
    }

    private void saveTotalViewsToDatabase(AbstractPage abstractPage) {
        pagePropertySupport.setStringProperty(abstractPage, "forumIndexPageNumberOfViews", getTotalViews(abstractPage));
    }

    private String getTotalViews(AbstractPage abstractPage) {
        // Example: a stored "40" plus a cached "3" saves "43".
        return Integer.toString(getSavedViews(abstractPage) + getCachedViews(abstractPage));
    }

    /**
     * Sets the page's cached count to "0" instead of removing the key. Later read-write events
     * therefore re-save the stored total plus zero for this page.
     */
    private void clearCache(AbstractPage abstractPage) {
        forumsTopicViewsCacheManager.clearCachedViews(abstractPage);
    }

    private int getCachedViews(AbstractPage abstractPage) {
        String cachedViews = forumsTopicViewsCacheManager.getCachedViews(abstractPage);
        return Integer.parseInt(cachedViews);
    }

    /**
     * An absent property counts as no views; Integer.parseInt throws NumberFormatException when it is
     * not numeric.
     */
    private int getSavedViews(AbstractPage abstractPage) {
        String savedViews = pagePropertySupport.getStringProperty(abstractPage, "forumIndexPageNumberOfViews");
        return savedViews == null ? 0 : Integer.parseInt(savedViews);
    }

    private Map<String, String> getCachedViewsPerPageMap() {
        Cache<String, String> cache = forumsTopicViewsCacheManager.getCache();
        String jsonCachedMap = cache.get(FORUMS_TOPIC_VIEWS_CACHE);
        Map<String, String> cachedViewsPerPage = JsonConverter.fromJson(jsonCachedMap, type);
        // nothing was cached while the instance was read-only
        return cachedViewsPerPage == null ? Collections.emptyMap() : cachedViewsPerPage;
    }
}

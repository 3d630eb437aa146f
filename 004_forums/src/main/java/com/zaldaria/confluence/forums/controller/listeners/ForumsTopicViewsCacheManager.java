/*
 * Counts topic page views in a cache instead of the database. All counts live in one cache entry:
 * a JSON object that maps page id strings to view counts, also as strings, stored under the
 * cache's own name. Each update reads that JSON, changes one page's count and writes the whole map
 * back. Updates run inside a lock shared by all instances, so increments and resets in one process
 * do not overwrite each other.
 */
package com.zaldaria.confluence.forums.controller.listeners;

import com.zaldaria.confluence.converter.json.JsonConverter;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class ForumsTopicViewsCacheManager {

    private static final String FORUMS_TOPIC_VIEWS_CACHE = ForumsCacheName.TOPIC_VIEWS.getCacheName();
    private static final String ZERO = "0";
    private static final Type TYPE = new TypeToken<Map<String, String>>() {}.getType();
    private static final Object LOCK = new Object();
    /**
     * Static, so the cache is obtained once and shared by every instance; later constructor calls
     * reuse it and ignore their CacheManager argument. The entry expires after three days without
     * access.
     */
    private static Cache<String, String> cache;

    public ForumsTopicViewsCacheManager(@ComponentImport CacheManager cacheManager) {
        if (cache == null) {
            cache = cacheManager.getCache(FORUMS_TOPIC_VIEWS_CACHE, null,
                    new CacheSettingsBuilder().expireAfterAccess(3, TimeUnit.DAYS).build());
        }
    }

    /**
     * Reads without taking the lock; a page id with no entry reads as "0".
     */
    public String getCachedViews(AbstractPage abstractPage) {
        return extractCacheViews(abstractPage);
    }

    public void addViewToCache(AbstractPage abstractPage) {
        synchronized (LOCK) {
            Map<String, String> topicViewMap = getCachedViewsMap();

            String cachedViews = getCachedViews(abstractPage, topicViewMap);

            // Example: with the map {"123":"4"}, a view of page 123 stores {"123":"5"}; a page id
            // not yet in the map starts at "0" and is stored as "1".
            int newView = Integer.parseInt(cachedViews) + 1;

            topicViewMap.put(abstractPage.getIdAsString(), Integer.toString(newView));
            String jsonUpdatedCachedMap = JsonConverter.toJson(topicViewMap, TYPE);
            cache.put(FORUMS_TOPIC_VIEWS_CACHE, jsonUpdatedCachedMap);
        }
    }

    public void clearCachedViews(AbstractPage abstractPage) {

        synchronized (LOCK) {
            Map<String, String> topicViewMap = getCachedViewsMap();

            // Resets the count to "0" instead of removing the key, so the page id stays in the map
            // and later lookups for it return "0".
            topicViewMap.put(abstractPage.getIdAsString(), ZERO);
            String jsonUpdatedCachedMap = JsonConverter.toJson(topicViewMap, TYPE);
            cache.put(FORUMS_TOPIC_VIEWS_CACHE, jsonUpdatedCachedMap);
        }
    }

    public Cache<String, String> getCache() {
        return cache;
    }

    /**
     * When fromJson yields null, a new empty HashMap is returned so callers can always put into
     * the result and write it back.
     */
    private Map<String, String> getCachedViewsMap() {
        String jsonCachedMap = cache.get(FORUMS_TOPIC_VIEWS_CACHE);
        Map<String, String> topicViewMap = JsonConverter.fromJson(jsonCachedMap, TYPE);
        return (topicViewMap == null) ? new HashMap<>() : topicViewMap;
    }

    private String getCachedViews(AbstractPage abstractPage, Map<String, String> topicViewMap) {
        String abstractPageId = abstractPage.getIdAsString();
        return (topicViewMap.get(abstractPageId) != null) ? topicViewMap.get(abstractPageId) : ZERO;
    }

    private String extractCacheViews(AbstractPage abstractPage) {
        return getCachedViews(abstractPage, getCachedViewsMap());
    }
}

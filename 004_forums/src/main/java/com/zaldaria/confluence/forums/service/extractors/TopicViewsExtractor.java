/*
 * Builds the search-index field that holds a page's topic view count. It only handles Page
 * objects: it adds the count stored as a page property to a count read from the topic views cache.
 * Any other object gets an empty field list.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.controller.listeners.ForumsTopicViewsCacheManager;
import com.zaldaria.confluence.forums.service.impl.PagePropertySupport;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class TopicViewsExtractor extends AbstractForumExtractor {

    final PagePropertySupport pagePropertySupport;
    final ForumsTopicViewsCacheManager forumsTopicViewsCacheManager;
    final AccessModeService accessModeService;

    public TopicViewsExtractor(PagePropertySupport pagePropertySupport, @ComponentImport CacheManager cacheManager, AccessModeService accessModeService) {
        this.pagePropertySupport = pagePropertySupport;
        // The cache manager is built here around the injected CacheManager instead of being
        // injected itself, so each extractor instance wraps its own.
        this.forumsTopicViewsCacheManager = new ForumsTopicViewsCacheManager(cacheManager);
        this.accessModeService = accessModeService;
    }

    public Collection<FieldDescriptor> extractFields(Object searchable) {

        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;
            // Both addends are whole numbers of views. For example, 40 saved views and 3 cached
            // views index as 43.
            builder.add(addIntegerField("forumIndexPageNumberOfViews", getSavedViews(page) + getCachedViews(page)));
        }

        return builder.build();

    }

    private int getSavedViews(Page page) {
        String savedViews = pagePropertySupport.getStringProperty(page, "forumIndexPageNumberOfViews");
        // A page with no stored property counts as 0 views. A stored value must be a decimal
        // integer string, or parseInt throws.
        return savedViews == null ? 0 : Integer.parseInt(savedViews);
    }

    private int getCachedViews(Page page) {
        // Cached views are added only while read-only access mode is enabled. Otherwise this
        // contributes 0, and the indexed total equals the saved count.
        if (!accessModeService.isReadOnlyAccessModeEnabled()) {
            return 0;
        }

        return Integer.parseInt(forumsTopicViewsCacheManager.getCachedViews(page));
    }
}

/*
 * Looks up a ForumSearchSort by key and order, optionally with sort options, and lets callers
 * flush an implementation's caches.
 */
package com.zaldaria.confluence.forums.service.search.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public interface ForumSearchSortManager {
    ForumSearchSort getForumSorter(String key, SearchSort.Order order);

    ForumSearchSort getForumSorter(String key, SearchSort.Order order, ForumSearchSortOptions sortOptions);

    void flushCaches();

}

// Stand-in for the host: the pages each user viewed, latest first, held in memory for one run.
package com.atlassian.confluence.plugins.recentlyviewed;

import com.atlassian.confluence.pages.AbstractPage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecentlyViewedManager {
    /** User key to the pages viewed, latest first. */
    private final Map<String, LinkedList<RecentlyViewed>> views = new LinkedHashMap<>();

    public void savePageView(String userKey, AbstractPage page) {
        LinkedList<RecentlyViewed> own = views.computeIfAbsent(userKey, k -> new LinkedList<>());
        own.removeIf(v -> v.getId() == page.getId());
        own.addFirst(new RecentlyViewed(page.getId(), page.getTitle(), page.getUrlPath(), System.currentTimeMillis()));
    }

    public List<RecentlyViewed> getRecentlyViewed(String userKey, int limit) {
        List<RecentlyViewed> own = views.getOrDefault(userKey, new LinkedList<>());
        return new ArrayList<>(own.subList(0, Math.min(limit, own.size())));
    }
}

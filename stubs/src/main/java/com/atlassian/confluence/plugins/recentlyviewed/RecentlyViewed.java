// Stand-in for the host: a page a user viewed lately.
package com.atlassian.confluence.plugins.recentlyviewed;

public class RecentlyViewed {
    private final long id;
    private final String title;
    private final String url;

    public RecentlyViewed(long id, String title, String url, long lastSeen) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    public String getUrl() { return url; }
}

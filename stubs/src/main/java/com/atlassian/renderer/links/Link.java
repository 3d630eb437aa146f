// Stand-in for the host: where a wiki link points.
package com.atlassian.renderer.links;

public class Link {
    private final String url;
    private final boolean relativeUrl;

    public Link(String url, boolean relativeUrl) {
        this.url = url;
        this.relativeUrl = relativeUrl;
    }

    public String getUrl() { return url; }

    /** Whether the URL is a path in the site, without the context path. */
    public boolean isRelativeUrl() { return relativeUrl; }
}

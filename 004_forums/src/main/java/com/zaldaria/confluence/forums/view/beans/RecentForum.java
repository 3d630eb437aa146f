package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A forum the user viewed lately, as the forum header lists it.
 */
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class RecentForum {

    private String url;
    private String title;

    public RecentForum(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}

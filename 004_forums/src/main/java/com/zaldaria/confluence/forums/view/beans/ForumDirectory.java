/*
 * Holds a url and title together with a space url and space title, all set once in the constructor
 * and exposed by getters; field auto-detection lets Jackson serialise the private fields directly.
 */
package com.zaldaria.confluence.forums.view.beans;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class ForumDirectory {

    private String url;
    private String title;
    private String spaceUrl;
    private String spaceTitle;

    public ForumDirectory(String url, String title, String spaceUrl, String spaceTitle) {
        this.url = url;
        this.title = title;
        this.spaceUrl = spaceUrl;
        this.spaceTitle = spaceTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceUrl() {
        return spaceUrl;
    }

    public String getSpaceTitle() {
        return spaceTitle;
    }
}

// Stand-in for the host: a page template, global or of a space.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

public class PageTemplate {
    private long id;
    private String name;
    private String content;
    private Space space;

    public PageTemplate(String name, String content, Space space) {
        this.name = name;
        this.content = content;
        this.space = space;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public String getContent() { return content; }

    /** The template's space, or null for a global template. */
    public Space getSpace() { return space; }

    public String toString() { return name + " (" + id + ")"; }
}

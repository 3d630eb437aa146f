// Stand-in for the host: a page template, global or of a space.
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.spaces.Space;

import java.util.ArrayList;
import java.util.List;

public class PageTemplate {
    private long id;
    private String name;
    private String content;
    private Space space;
    private String description;
    private List<Label> labels = new ArrayList<>();

    /** A global template, to be named and filled. */
    public PageTemplate() { }

    public PageTemplate(String name, String content, Space space) {
        this.name = name;
        this.content = content;
        this.space = space;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public List<Label> getLabels() { return labels; }

    public void setLabels(List<Label> labels) { this.labels = labels; }

    /** The template's space, or null for a global template. */
    public Space getSpace() { return space; }

    public String toString() { return name + " (" + id + ")"; }
}

// Stand-in for the host: a page, with its parent and children.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    public static final String CONTENT_TYPE = "page";

    private Page parent;
    private final List<Page> children = new ArrayList<>();

    public String getType() { return CONTENT_TYPE; }

    public Page getParent() { return parent; }

    public void setParent(Page parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = parent;
        if (parent != null && !parent.children.contains(this)) parent.children.add(this);
    }

    public List<Page> getChildren() { return children; }

    public List<Page> getAncestors() {
        List<Page> ancestors = new ArrayList<>();
        for (Page p = parent; p != null; p = p.parent) ancestors.add(0, p);
        return ancestors;
    }

    public List<Page> getDescendents() { return getDescendants(); }

    public List<Page> getDescendants() {
        List<Page> descendants = new ArrayList<>();
        for (Page child : children) {
            descendants.add(child);
            descendants.addAll(child.getDescendants());
        }
        return descendants;
    }
}

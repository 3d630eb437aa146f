// Stand-in for the host: a page, with its parent and children.
package com.atlassian.confluence.pages;

import java.util.ArrayList;
import java.util.List;

public class Page extends AbstractPage {
    public static final String CONTENT_TYPE = "page";

    private Page parent;
    private final List<Page> children = new ArrayList<>();
    private Integer position;

    public String getType() { return CONTENT_TYPE; }

    public Page getParent() { return parent; }

    public void setParent(Page parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = parent;
        if (parent != null && !parent.children.contains(this)) parent.children.add(this);
    }

    public List<Page> getChildren() { return children; }

    public void addChild(Page child) { child.setParent(this); }

    public boolean hasChildren() { return !children.isEmpty(); }

    /** The children in their set order: those with a position first, by position, then the rest by title. */
    public List<Page> getSortedChildren() {
        List<Page> sorted = new ArrayList<>(children);
        sorted.sort(new ChildPositionComparator());
        return sorted;
    }

    /** The place among its siblings the page was given, or null if none was. */
    public Integer getPosition() { return position; }

    public void setPosition(Integer position) { this.position = position; }

    /** A page with no parent sits at the top of its space. */
    public boolean isRootLevel() { return parent == null; }

    public boolean isHomePage() { return getSpace() != null && getSpace().getHomePage() == this; }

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

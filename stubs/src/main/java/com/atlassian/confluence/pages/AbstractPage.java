// Stand-in for the host: a page or a blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.SpaceContentEntityObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractPage extends SpaceContentEntityObject {
    /** "view" or "edit" to the users and groups the page is restricted to; none: not restricted. */
    private final Map<String, Set<String>> restrictions = new LinkedHashMap<>();

    /** A title must hold more than blanks. */
    public static boolean isValidPageTitle(String title) { return title != null && !title.trim().isEmpty(); }

    public Map<String, Set<String>> getRestrictions() { return restrictions; }

    /** The comments that answer the page itself, not another comment. */
    public List<Comment> getPageLevelComments() {
        return getComments().stream().filter(c -> c.getParent() == null).collect(Collectors.toList());
    }
}

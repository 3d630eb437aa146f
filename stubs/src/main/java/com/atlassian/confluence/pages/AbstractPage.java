// Stand-in for the host: a page or a blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.spaces.SpaceContentEntityObject;

import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractPage extends SpaceContentEntityObject {
    /** A title must hold more than blanks. */
    public static boolean isValidPageTitle(String title) { return title != null && !title.trim().isEmpty(); }

    /** The comments that answer the page itself, not another comment. */
    public List<Comment> getPageLevelComments() {
        return getComments().stream().filter(c -> c.getParent() == null).collect(Collectors.toList());
    }
}

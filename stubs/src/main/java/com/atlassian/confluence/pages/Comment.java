// Stand-in for the host: a comment on a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Comment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "comment";

    private ContentEntityObject owner;

    public String getType() { return CONTENT_TYPE; }

    public ContentEntityObject getOwner() { return owner; }

    public ContentEntityObject getContainer() { return owner; }

    /** The page or blog post commented on, or null if the comment is on other content. */
    public AbstractPage getPage() { return owner instanceof AbstractPage ? (AbstractPage) owner : null; }

    /** The comment this one answers: none here, as no comment answers another. */
    public Comment getParent() { return null; }

    public void setOwner(ContentEntityObject owner) { this.owner = owner; }
}

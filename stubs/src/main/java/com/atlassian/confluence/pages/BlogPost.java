// Stand-in for the host: a blog post.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
    public static final String CONTENT_TYPE = "blogpost";

    public String getType() { return CONTENT_TYPE; }
}

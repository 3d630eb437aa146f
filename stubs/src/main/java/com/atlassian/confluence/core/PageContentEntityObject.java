// Stand-in for the host: content that belongs to a page, such as a comment, in the page's space.
package com.atlassian.confluence.core;

import com.atlassian.confluence.spaces.Space;

public abstract class PageContentEntityObject extends ContentEntityObject {
    public abstract Space getSpace();
}

// Stand-in for the host: a render in the context of a page, blog post or comment, or of a space.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.SpaceContentEntityObject;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity;
    private final String spaceKey;

    public PageContext() { this((ContentEntityObject) null); }

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
        this.spaceKey = null;
    }

    /** A render in a space, outside any page. */
    public PageContext(String spaceKey) {
        this.entity = null;
        this.spaceKey = spaceKey;
    }

    public ContentEntityObject getEntity() { return entity; }

    public String getSpaceKey() {
        return entity instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) entity).getSpaceKey() : spaceKey;
    }
}

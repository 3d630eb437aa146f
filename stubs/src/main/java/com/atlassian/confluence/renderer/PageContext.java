// Stand-in for the host: a render in the context of a page, blog post or comment.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.SpaceContentEntityObject;
import com.atlassian.renderer.RenderContext;

public class PageContext extends RenderContext {
    private final ContentEntityObject entity;

    public PageContext() { this(null); }

    public PageContext(ContentEntityObject entity) { this.entity = entity; }

    public ContentEntityObject getEntity() { return entity; }

    public String getSpaceKey() {
        return entity instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) entity).getSpaceKey() : null;
    }

    public String getPageTitle() { return entity == null ? null : entity.getTitle(); }
}

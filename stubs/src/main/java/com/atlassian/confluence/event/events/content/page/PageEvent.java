// Stand-in for the host: an event about a page.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

public abstract class PageEvent extends ContentEvent {
    private final Page page;

    public PageEvent(Object source, Page page) {
        super(source);
        this.page = page;
    }

    public Page getPage() { return page; }

    public ContentEntityObject getContent() { return page; }
}

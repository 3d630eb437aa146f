// Stand-in for the host: published when a page is updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    private final Page originalPage;

    public PageUpdateEvent(Object source, Page page) { this(source, page, null); }

    /** With the page as it was before the update. */
    public PageUpdateEvent(Object source, Page page, Page originalPage) {
        super(source, page);
        this.originalPage = originalPage;
    }

    public Page getOriginalPage() { return originalPage; }
}

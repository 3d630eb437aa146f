// Stand-in for the host: published when a page is moved under another parent.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageMoveEvent extends PageEvent {
    private final Page newParentPage;

    public PageMoveEvent(Object source, Page page, Page oldParentPage, Page newParentPage) {
        super(source, page);
        this.newParentPage = newParentPage;
    }

    public Page getNewParentPage() { return newParentPage; }
}

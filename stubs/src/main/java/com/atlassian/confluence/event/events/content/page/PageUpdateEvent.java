// Stand-in for the host: published when a page is updated.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends PageEvent {
    public PageUpdateEvent(Object source, Page page) { super(source, page); }
}

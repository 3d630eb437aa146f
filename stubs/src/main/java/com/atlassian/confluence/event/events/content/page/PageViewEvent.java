// Stand-in for the host: published when a page is viewed.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageViewEvent extends PageEvent {
    public PageViewEvent(Object source, Page page) { super(source, page); }
}

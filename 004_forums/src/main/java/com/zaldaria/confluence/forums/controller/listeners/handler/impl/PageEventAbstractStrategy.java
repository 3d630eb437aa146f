/*
 * Shared base for the page event strategies; it only pulls the page out of an event.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl;

import com.zaldaria.confluence.forums.controller.listeners.handler.PageEventStrategy;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.pages.Page;

public abstract class PageEventAbstractStrategy<E extends PageEvent> implements PageEventStrategy<E> {

    /**
     * Declared over the general event type, so every subclass reads the page the same way.
     */
    protected Page getPage(PageEvent pageEvent) {
        return pageEvent.getPage();
    }

}

/*
 * Contract for handlers that each react to one kind of Confluence page event.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler;

import com.atlassian.confluence.event.events.content.page.PageEvent;

public interface PageEventStrategy<E extends PageEvent> {
    void processPageEvent(E pageEvent);
}

// Stand-in for the host: an event about a piece of content.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

public abstract class ContentEvent extends ConfluenceEvent {
    public ContentEvent(Object source) { super(source); }

    public abstract ContentEntityObject getContent();
}

// Stand-in for the host: the base of the host's content and system events.
package com.atlassian.confluence.event.events;

import com.atlassian.event.Event;

public class ConfluenceEvent extends Event {
    public ConfluenceEvent(Object source) {
        super(source);
    }
}

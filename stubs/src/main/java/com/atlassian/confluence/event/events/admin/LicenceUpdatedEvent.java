// Stand-in for the host: the host's own licence was updated.
package com.atlassian.confluence.event.events.admin;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class LicenceUpdatedEvent extends ConfluenceEvent {
    public LicenceUpdatedEvent(Object source) { super(source); }
}

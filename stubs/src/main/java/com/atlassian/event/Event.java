// Stand-in for the host: the base of every host event.
package com.atlassian.event;

import java.util.EventObject;

public class Event extends EventObject {
    public Event(Object source) {
        super(source);
    }
}

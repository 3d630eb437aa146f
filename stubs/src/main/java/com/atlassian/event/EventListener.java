// Stand-in for the host: an old-style listener, called for the event classes it names.
package com.atlassian.event;

public interface EventListener {
    void handleEvent(Event event);

    Class[] getHandledEventClasses();
}

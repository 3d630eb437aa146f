// Stand-in for the host: publishes events to the listeners the host registered.
package com.atlassian.event;

public interface EventManager {
    void publishEvent(Event event);

    void registerListener(String key, EventListener listener);
}

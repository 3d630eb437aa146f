// Stand-in for the host: publishes events to the registered objects' event-listener methods.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);

    /** Registers an object whose @EventListener methods are called for the events they take. */
    void register(Object listener);

    void unregister(Object listener);
}

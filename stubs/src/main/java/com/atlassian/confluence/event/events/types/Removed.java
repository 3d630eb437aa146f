// Stand-in for the host: marks an event that reports a removal.
package com.atlassian.confluence.event.events.types;

public interface Removed {
}

// Stand-in for the host: a time zone a user may choose; the host's default is the JVM's.
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone wrapped;

    private TimeZone(java.util.TimeZone wrapped) { this.wrapped = wrapped; }

    public static TimeZone getDefault() { return new TimeZone(java.util.TimeZone.getDefault()); }

    /** The time zone of that ID, e.g. "Europe/Paris"; GMT for an ID Java doesn't know. */
    public static TimeZone getInstance(String id) { return new TimeZone(java.util.TimeZone.getTimeZone(id)); }

    public String getID() { return wrapped.getID(); }

    public java.util.TimeZone getWrappedTimeZone() { return wrapped; }

    public String toString() { return getID(); }
}

// Stand-in for outside code that isn't served: how soon the analytics library sends an analytic out.
package com.zaldaria.analytic.dispatcher;

public enum DispatchingFrequency {
    /** Sent as soon as it is tracked. */
    IMMEDIATE,
    /** Gathered and sent at most once a minute. */
    MINUTE
}

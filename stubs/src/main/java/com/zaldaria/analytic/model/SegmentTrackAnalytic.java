// Stand-in for outside code that isn't served: a Segment "track" call: who (the support entitlement
// number), the event's name, its properties and how soon it is sent.
package com.zaldaria.analytic.model;

import com.zaldaria.analytic.dispatcher.DispatchingFrequency;

import java.util.LinkedHashMap;
import java.util.Map;

public class SegmentTrackAnalytic implements Analytic {
    private final String userId;
    private final String event;
    private final Map<String, String> properties;
    private final DispatchingFrequency frequency;

    public SegmentTrackAnalytic(String userId, String event, Map<String, String> properties) {
        this(userId, event, properties, DispatchingFrequency.IMMEDIATE);
    }

    public SegmentTrackAnalytic(String userId, String event, Map<String, String> properties, DispatchingFrequency frequency) {
        this.userId = userId;
        this.event = event;
        this.properties = new LinkedHashMap<>(properties);
        this.frequency = frequency;
    }

    @Override
    public String toString() { return "track " + event + " [" + frequency + "] user=" + userId + " " + properties; }
}

/*
 * Mutable event record of an event type and a space, with Lombok builder, accessors, equality and
 * toString.
 */
package com.zaldaria.confluence.forums.model;

import com.atlassian.confluence.spaces.Space;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@Getter
@Setter
public class AnalyticsEventData {
    private String eventType;
    private Space space;
}

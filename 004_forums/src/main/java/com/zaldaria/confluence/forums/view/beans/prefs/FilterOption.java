/*
 * Maps one filter choice to and from JSON. Jackson reads it through the annotated constructor,
 * ignoring unknown properties, and writes the label and value fields, dropping any that are null
 * or empty.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One choice of a filter: the label shown and the value sent back as the filter's value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_EMPTY)
public class FilterOption {

    private final String label;

    private final String value;

    /**
     * A property missing from the JSON reaches this constructor as null, and such a null field is
     * then left out when the option is written.
     */
    @JsonCreator
    public FilterOption(@JsonProperty("label") String label, @JsonProperty("value") String value) {
        this.label = label;
        this.value = value;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

}

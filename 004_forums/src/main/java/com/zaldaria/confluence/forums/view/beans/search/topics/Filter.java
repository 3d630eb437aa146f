/*
 * Immutable JSON bean for one search filter: a key, its list of string values, and how those
 * values are read. Jackson builds it through the annotated constructor, which turns the raw
 * valueType string into an enum. Unknown JSON properties are skipped, and a null or empty values
 * list is left out when writing.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class Filter {

    private final String key;
    private final List<String> values;
    private final FilterValueType valueType;

    @JsonCreator
    public Filter(@JsonProperty("key") String key,
                  @JsonProperty("values") List<String> values,
                  @JsonProperty("valueType") String valueType) {

        this.key = key;
        this.values = values;
        // A missing or unrecognised valueType becomes SIMPLE instead of failing deserialisation.
        this.valueType = FilterValueType.fromString(valueType);
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("values")
    public List<String> getValues() {
        return values;
    }

    @JsonProperty("valueType")
    public FilterValueType getValueType() {
        return valueType;
    }

    @JsonIgnore
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Filter that = (Filter) o;

        // Equality and hashCode use only the key. Inside a Set, two filters with key "status" but
        // different values count as one, and the second is dropped.
        return key != null ? key.equals(that.key) : that.key == null;
    }

    @JsonIgnore
    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}

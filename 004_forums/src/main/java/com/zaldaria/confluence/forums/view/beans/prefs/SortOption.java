/*
 * Describes one sort choice as a key, a direction and a display label. The direction arrives as
 * text and is converted once, in the constructor, through SortOrder.from. From then on the bean
 * holds a SortOrder value rather than the original string.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

import com.zaldaria.confluence.forums.view.beans.search.topics.SortOrder;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_EMPTY)
public class SortOption {

    private final String key;

    private final SortOrder order;

    private final String label;

    @JsonCreator
    public SortOption(@JsonProperty("key") String key, @JsonProperty("order") String order, @JsonProperty("label") String label) {
        this.key = key;
        // What is stored for null or unrecognised text depends entirely on SortOrder.from. The
        // result is kept as returned.
        this.order = SortOrder.from(order);
        this.label = label;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("order")
    public SortOrder getOrder() {
        return order;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

}

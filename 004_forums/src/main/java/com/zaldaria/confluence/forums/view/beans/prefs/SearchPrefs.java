/*
 * Holds the search tooltip text and the set of keys to search on, exchanged as JSON. Because the
 * keys are a Set, duplicate entries in an incoming JSON array collapse to one. Null or empty
 * values are skipped on output.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_EMPTY)
public class SearchPrefs {

    private final String tooltip;

    /**
     * Stored as the same Set instance passed in, without a copy.
     */
    private final Set<String> searchKeys;

    @JsonCreator
    public SearchPrefs(@JsonProperty("tooltip") String tooltip, @JsonProperty("searchKeys") Set<String> searchKeys) {
        this.tooltip = tooltip;
        this.searchKeys = searchKeys;
    }

    @JsonProperty("tooltip")
    public String getTooltip() {
        return tooltip;
    }

    @JsonProperty("searchKeys")
    public Set<String> getSearchKeys() {
        return searchKeys;
    }

}

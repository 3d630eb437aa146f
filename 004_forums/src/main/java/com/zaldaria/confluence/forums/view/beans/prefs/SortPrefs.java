/*
 * Holds the sort control's settings: a label, the stickyOnTop flag with its own label, and the
 * list of SortOption choices, all read from and written to JSON. Each SortOption in the list
 * converts its own order text as Jackson builds it. Unknown keys are ignored on input, and null or
 * empty values are omitted on output.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_EMPTY)
public class SortPrefs {

    private final String sortLabel;

    /**
     * A primitive, so a JSON document without "stickyOnTop" reads as false rather than null.
     */
    private final boolean stickyOnTop;

    private final String stickyOnTopLabel;

    private final List<SortOption> sortOptions;

    @JsonCreator
    public SortPrefs(@JsonProperty("sortLabel") String sortLabel, 
            @JsonProperty("stickyOnTop") boolean stickyOnTop,
            @JsonProperty("stickyOnTopLabel") String stickyOnTopLabel,
            @JsonProperty("sortOptions") List<SortOption> sortOptions) {
        this.sortLabel = sortLabel;
        // The fields are set independently, so the assignment order does not matter.
        this.sortOptions = sortOptions;
        this.stickyOnTop = stickyOnTop;
        this.stickyOnTopLabel = stickyOnTopLabel;
    }

    @JsonProperty("sortLabel")
    public String getSortLabel() {
        return sortLabel;
    }

    @JsonProperty("stickyOnTopLabel")
    public String getStickyOnTopLabel() {
        return stickyOnTopLabel;
    }

    @JsonProperty("stickyOnTop")
    public boolean getStickyOnTop() {
        return stickyOnTop;
    }

    @JsonProperty("sortOptions")
    public List<SortOption> getSortOptions() {
        // Returns the list reference held since construction, without a copy.
        return sortOptions;
    }

}

/*
 * Top-level preferences bean that bundles search, sort, display and filter settings into one JSON
 * object. The @JsonCreator constructor rebuilds it from JSON. Reading one document creates a
 * SearchPrefs, a SortPrefs, a DisplayPrefs and a list of FilterPref in a single pass, since each
 * section maps to its own bean in this package. A missing section stays null, and NON_EMPTY omits
 * it again on output.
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
public class ForumPrefs {

    private final SearchPrefs searchPrefs;

    private final SortPrefs sortPrefs;

    private final DisplayPrefs displayPrefs;

    private final List<FilterPref> filterPrefs;

    @JsonCreator
    public ForumPrefs(@JsonProperty("searchPrefs") SearchPrefs searchPrefs, 
            @JsonProperty("sortPrefs") SortPrefs sortPrefs,
            @JsonProperty("filterPrefs") List<FilterPref> filterPrefs,
            @JsonProperty("displayPrefs") DisplayPrefs displayPrefs) {
        this.searchPrefs = searchPrefs;
        this.sortPrefs = sortPrefs;
        this.filterPrefs = filterPrefs;
        this.displayPrefs = displayPrefs;
    }

    @JsonProperty("searchPrefs")
    public SearchPrefs getSearchPrefs() {
        return searchPrefs;
    }

    @JsonProperty("sortPrefs")
    public SortPrefs getSortPrefs() {
        return sortPrefs;
    }

    @JsonProperty("filterPrefs")
    public List<FilterPref> getFilterPrefs() {
        return filterPrefs;
    }

    @JsonProperty("displayPrefs")
    public DisplayPrefs getDisplayPrefs() {
        return displayPrefs;
    }

}

/*
 * Groups one filter's key and label with the options a user can choose from, mapped to and from
 * JSON. Unknown keys are ignored on input. NON_EMPTY leaves out null or empty values, including an
 * empty option list.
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
public class FilterPref {

    private final String key;

    private final String label;

    /**
     * The list passed in is stored by reference, not copied. Changes made by the caller, or
     * through getFilterOptions, show up in this bean.
     */
    private final List<FilterOption> filterOptions;

    @JsonCreator
    public FilterPref(@JsonProperty("key") String key, 
            @JsonProperty("label") String label, 
            @JsonProperty("filterOptions") List<FilterOption> filterOptions) {
        this.key = key;
        this.label = label;
        this.filterOptions = filterOptions;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("label")
    public String getLabel() {
        return label;
    }

    @JsonProperty("filterOptions")
    public List<FilterOption> getFilterOptions() {
        return filterOptions;
    }

}

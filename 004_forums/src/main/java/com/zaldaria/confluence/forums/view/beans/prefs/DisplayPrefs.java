/*
 * Holds a page size and its label, read from and written to JSON as plain strings with no parsing,
 * so "25" stays text. Unknown keys are ignored on input, and NON_EMPTY drops null or empty-string
 * values on output.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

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
public class DisplayPrefs {

    /**
     * Not checked to be numeric; any string given is stored and returned as is.
     */
    private final String pageSize;

    private final String pageSizeLabel;

    @JsonCreator
    public DisplayPrefs(@JsonProperty("pageSize") String pageSize, @JsonProperty("pageSizeLabel") String pageSizeLabel) {
        this.pageSize = pageSize;
        this.pageSizeLabel = pageSizeLabel;
    }

    @JsonProperty("pageSize")
    public String getPageSize() {
        return pageSize;
    }

    @JsonProperty("pageSizeLabel")
    public String getPageSizeLabel() {
        return pageSizeLabel;
    }

}

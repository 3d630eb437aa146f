/*
 * Describes one column for JSON: its localized display name, its heading, and a map from format id
 * to localized format name. The constructor's @JsonProperty names let Jackson build it from JSON
 * while ignoring unknown fields, and the annotated getters write the same property names on
 * output.
 */
package com.zaldaria.confluence.forums.view.macros.column.generic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

@JsonDeserialize(as = Column.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Column {
    private String displayName;
    private String heading;
    private Map<String, String> formatters;

    public Column(@JsonProperty("displayName") String displayName, @JsonProperty("heading") String heading,
                  @JsonProperty("formatters") Map<String, String> formatters) {
        this.displayName = displayName;
        this.heading = heading;
        this.formatters = formatters;
    }

    @JsonProperty("displayName")
    public String getDisplayName() {
        return displayName;
    }

    @JsonProperty("heading")
    public String getHeading() {
        return heading;
    }

    @JsonProperty("formatters")
    public Map<String, String> getFormatters() {
        return formatters;
    }

}

/*
 * Wraps the map from data item type name to Column so that it serializes as a single object under
 * a "columns" property; the annotated constructor lets Jackson read it back, skipping unknown
 * fields.
 */
package com.zaldaria.confluence.forums.view.macros.column.generic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

@JsonDeserialize(as = Columns.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Columns {
    private Map<String, Column> columns;

    public Columns(@JsonProperty("columns") Map<String, Column> columns) {
        this.columns = columns;
    }

    @JsonProperty("columns")
    public Map<String, Column> getColumns() {
        return columns;
    }

}

// Stand-in for the host: matches index entries whose field fits a text query, its words joined by the operator.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.List;

public class TextFieldQuery implements SearchQuery {
    private final String fieldName;
    private final String rawQuery;
    private final BooleanOperator operator;

    public TextFieldQuery(String fieldName, String rawQuery, BooleanOperator operator) {
        this.fieldName = fieldName;
        this.rawQuery = rawQuery;
        this.operator = operator;
    }

    public String getFieldName() { return fieldName; }

    /** The query text as given, which may use query syntax such as "[0 TO 201901010000]". */
    public String getRawQuery() { return rawQuery; }

    public BooleanOperator getOperator() { return operator; }

    @Override
    public String getKey() { return "textField"; }

    @Override
    public List<?> getParameters() { return Arrays.asList(fieldName, rawQuery, operator); }
}

// Stand-in for the host: matches index entries where any of the fields fits a text query.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultiTextFieldQuery implements SearchQuery {
    private final String query;
    private final Set<String> fields;
    private final BooleanOperator operator;

    public MultiTextFieldQuery(String query, Set<String> fields, BooleanOperator operator) {
        this.query = query;
        this.fields = Collections.unmodifiableSet(new LinkedHashSet<>(fields));
        this.operator = operator;
    }

    public String getQuery() { return query; }

    public Set<String> getFields() { return fields; }

    public BooleanOperator getOperator() { return operator; }

    @Override
    public String getKey() { return "multiTextField"; }

    @Override
    public List<?> getParameters() { return Arrays.asList(query, fields, operator); }
}

// Stand-in for the host: matches index entries whose numeric field lies within a range.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;
import java.util.List;

public class LongRangeQuery implements SearchQuery {
    private final String fieldName;
    private final Range<Long> range;

    public LongRangeQuery(String fieldName, Range<Long> range) {
        this.fieldName = fieldName;
        this.range = range;
    }

    public String getFieldName() { return fieldName; }

    public Range<Long> getRange() { return range; }

    @Override
    public String getKey() { return "longRange"; }

    @Override
    public List<?> getParameters() { return Arrays.asList(fieldName, range); }
}

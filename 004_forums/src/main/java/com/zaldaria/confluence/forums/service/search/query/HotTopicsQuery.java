/*
 * Selects forum pages whose indexed activity score is at least a threshold given as a decimal
 * string.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.search.v2.Range;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.LongRangeQuery;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class HotTopicsQuery  implements SearchQuery {

    private static final String KEY = "hot-topics-filter-key";
    private String activityScoreThreshold;

    public HotTopicsQuery(String activityScoreThreshold) {
        this.activityScoreThreshold = activityScoreThreshold;
    }


    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List<?> getParameters() {
        return ImmutableList.of(activityScoreThreshold);
    }



    @Override
    public SearchQuery expand() {
        // Both bounds are inclusive and the upper one is Long.MAX_VALUE, so a threshold of "5"
        // matches scores 5 and above. Long.valueOf throws NumberFormatException if the string is
        // not a whole number.
        return  new LongRangeQuery("forumIndexPageActivityScore", Range.range(Long.valueOf(activityScoreThreshold), Long.MAX_VALUE, true, true));
    }
}

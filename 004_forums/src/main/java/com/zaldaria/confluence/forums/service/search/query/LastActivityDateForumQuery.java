/*
 * Filters forum pages by the date of their last activity. It shares the date parsing of
 * ForumStringRangeQuery and queries forumIndexPageLastActivityDate with a start-inclusive,
 * end-exclusive range of epoch milliseconds.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.zaldaria.confluence.forums.service.search.query.range.ForumStringRange;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class LastActivityDateForumQuery extends ForumStringRangeQuery<AbstractForumsQuery, Long> {

    private static final String KEY = "last-activity-date-filter-key";

    public LastActivityDateForumQuery(ForumStringRange range) {
        super(KEY, range);
    }

    /**
     * Returns null when filterRange yields an empty range, for example a RANGE type with only one
     * value, so only usable filters become queries.
     */
    public static LastActivityDateForumQuery getInstance(List<String> filterValues, FilterValueType valueType) {
        ForumStringRange range = filterRange(filterValues, valueType);

        if (!range.isEmpty()) {
            return new LastActivityDateForumQuery(range);
        }

        return null;
    }



    @Override
    protected String getIndexField() {
        return "forumIndexPageLastActivityDate";
    }

    @Override
    protected Long processRangeStart(String start){
        return getDateToMillis(start);
    }

    /**
     * Adding ForumConstants.Value.ONE_DAY to the parsed end date makes a filter whose start and
     * end name the same day cover that whole day rather than nothing.
     */
    @Override
    protected  Long processRangeEnd(String end){
        return getNextDayDateToMillis(end);
    }


    @Override
    protected SearchQuery buildRangeQuery(Long start, Long end) {
        return longRangeQuery(start, end);
    }
}

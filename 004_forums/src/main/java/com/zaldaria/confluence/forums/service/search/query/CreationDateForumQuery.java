/*
 * Filters forum pages by indexed creation date, using the yyyyMMdd handling of
 * ForumStringRangeQuery. Each end of the range becomes epoch milliseconds, and the result is a
 * long range query on forumIndexPageCreationDate.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.zaldaria.confluence.forums.service.search.query.range.ForumStringRange;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class CreationDateForumQuery extends ForumStringRangeQuery<AbstractForumsQuery, Long> {

    private static final String KEY = "creation-date-filter-key";

    public CreationDateForumQuery(ForumStringRange range) {
        super(KEY, range);
    }

    /**
     * Returns null instead of a query when the filter values give an empty range, so callers must
     * check for null before adding it to a search.
     */
    public static CreationDateForumQuery getInstance(List<String> filterValues, FilterValueType valueType) {
        ForumStringRange range = filterRange(filterValues, valueType);

        if (!range.isEmpty()) {
            return new CreationDateForumQuery(range);
        }
        return null;
    }


    @Override
    protected String getIndexField() {
        return "forumIndexPageCreationDate";
    }

    @Override
    protected Long processRangeStart(String start){
        return getDateToMillis(start);
    }

    /**
     * The end is moved to the following midnight because the long range excludes its upper bound,
     * which keeps the whole last day inside the filter.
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

/*
 * Sorts topics by the activity-score index field in the requested order and breaks ties by last
 * activity date.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class ActivityScoreForumSort extends ForumSearchSort {

    /**
     * Same order the superclass stores; getFieldSort reads it when building the score sort.
     */
    final Order order;


    public ActivityScoreForumSort(final String key, final Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        SearchSort acitivityScoreSort = new FieldSort("forumIndexPageActivityScore", SearchSort.Type.LONG, order);
        // This tie-breaker is always descending, whatever order was requested, so topics with
        // equal scores keep a fixed direction on the date field.
        SearchSort lastActivityDateSort = new FieldSort("forumIndexPageLastActivityDate", SearchSort.Type.LONG, Order.DESCENDING);
        return new SearchSort[] {acitivityScoreSort,lastActivityDateSort};
    }

}

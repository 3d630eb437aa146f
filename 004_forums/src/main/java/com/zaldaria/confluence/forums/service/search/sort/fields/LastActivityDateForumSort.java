/*
 * Sorts topics by the last-activity-date index field in the requested order. Some other sorts in
 * this package use the same field only as a fixed descending tie-breaker.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class LastActivityDateForumSort extends ForumSearchSort {

    final Order order;

    public LastActivityDateForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // Unlike those tie-breakers, this sort takes its direction from the caller and compares
        // the values as longs.
        SearchSort lastActivityDateSort = new FieldSort("forumIndexPageLastActivityDate", SearchSort.Type.LONG, order);
        return new SearchSort[]{lastActivityDateSort};
    }
}

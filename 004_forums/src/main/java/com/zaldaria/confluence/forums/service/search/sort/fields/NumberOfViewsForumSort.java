/*
 * Sorts topics by their view count, compared as an integer, in the order passed to the
 * constructor.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class NumberOfViewsForumSort extends ForumSearchSort {

    final Order order;

    public NumberOfViewsForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // Numeric comparison, so in descending order 100 views come before 20. As text, "20" would
        // come first.
        SearchSort numberOfViewsSort = new FieldSort("forumIndexPageNumberOfViews", SearchSort.Type.INTEGER, order);
        return new SearchSort[]{numberOfViewsSort};
    }
}

/*
 * Sorts topics by the sticky flag in the requested order, then by last activity date, always
 * descending.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class StatusPageForumSort extends ForumSearchSort {

    final Order order;

    public StatusPageForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // With sticky-on-top options, expand() puts a descending sticky sort ahead of this one.
        // This field then only compares topics that already have the same sticky value, so last
        // activity decides their order.
        SearchSort stickyFlagSort = new FieldSort("forumIndexPageIsSticky", SearchSort.Type.STRING, order);
        SearchSort lastActivityDateSort = new FieldSort("forumIndexPageLastActivityDate", SearchSort.Type.LONG, Order.DESCENDING);
        return new SearchSort[] {stickyFlagSort,lastActivityDateSort};
    }
}

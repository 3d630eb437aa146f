/*
 * Sorts topics by author full name in the order given at construction, with case ignored through
 * LowercaseFieldSort.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.LowercaseFieldSort;

public class CreatedByForumSort extends ForumSearchSort {

    /**
     * Same order the superclass stores, read by getFieldSort.
     */
    final Order order;



    public CreatedByForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // No secondary key: apart from the optional sticky key, this sort does not order topics
        // that share an author name any further.
        SearchSort authorFullNameSort = new LowercaseFieldSort("forumIndexPageAuthorFullName", order);
        return new SearchSort[]{authorFullNameSort};
    }
}

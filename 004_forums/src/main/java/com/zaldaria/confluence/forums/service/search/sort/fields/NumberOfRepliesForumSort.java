/*
 * Sorts topics by their reply count, compared as an integer, in the order passed to the
 * constructor.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class NumberOfRepliesForumSort extends ForumSearchSort {

    /**
     * Order kept for getFieldSort; the superclass copy is also available through getOrder.
     */
    final Order order;



    public NumberOfRepliesForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // INTEGER compares the values as numbers, so in ascending order 9 replies come before 10.
        // As text, "10" would come first.
        SearchSort numberOfRepliesSort = new FieldSort("forumIndexPageNumberOfReplies", SearchSort.Type.INTEGER, order);
        return new SearchSort[]{numberOfRepliesSort};
    }
}

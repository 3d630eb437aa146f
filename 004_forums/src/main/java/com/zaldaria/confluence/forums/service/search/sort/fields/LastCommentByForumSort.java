/*
 * Sorts topics by the full name of the last commenter, in the order given at construction, with no
 * further tie-breaker.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class LastCommentByForumSort extends ForumSearchSort {

    final Order order;



    public LastCommentByForumSort(String key, Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // A plain STRING FieldSort, unlike the LowercaseFieldSort used for author and title, so no
        // lowercasing happens before the comparison.
        SearchSort topicLastCommentByFullNameSort = new FieldSort("topicLastCommentByFullName", SearchSort.Type.STRING, order);
        return new SearchSort[]{topicLastCommentByFullNameSort};
    }
}

/*
 * Sorts topics by the creation-date index field in the order supplied to the constructor. When the
 * options ask for it, the base class puts sticky topics first.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;

public class CreationDateForumSort extends ForumSearchSort {

    final Order order;


    public CreationDateForumSort(String key,Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order=order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // SearchSort.Type.LONG compares the values as numbers rather than as text, so 9 sorts
        // before 10.
        SearchSort creationDateSort = new FieldSort("forumIndexPageCreationDate", SearchSort.Type.LONG, order);
        return new SearchSort[]{creationDateSort};
    }
}

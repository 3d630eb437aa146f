/*
 * Sorts topics by the title stored in the non-analyzed index field, in the order given at
 * construction.
 */
package com.zaldaria.confluence.forums.service.search.sort.fields;

import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.LowercaseFieldSort;

public class PageTitleForumSort extends ForumSearchSort {

    final Order order;

    public PageTitleForumSort(String key,Order order, final ForumSearchSortOptions options) {
        super(key,order,options);
        this.order = order;
    }

    @Override
    protected SearchSort[] getFieldSort() {
        // LowercaseFieldSort ignores letter case when comparing, so "apple" and "Apple" sort as
        // equal titles.
        SearchSort titleNonAnalyzedSort = new LowercaseFieldSort("forumIndexPageTitleNonAnalyzed", order);
        return new SearchSort[]{titleNonAnalyzedSort};


    }
}

/*
 * Describes the view count column, reading a topic's number of views from a search result.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

public class NumberOfViewsDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.number.of.views";
    }

    @Override
    public String getFormatterName() {
        return "views-formatter";
    }

    @Override
    public String getName() {
        return "views";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Reads the indexed view count with 0 as the fallback, so a result without
        // forumIndexPageNumberOfViews shows 0 views.
        return simpleValue(resultAccessor.getInt("forumIndexPageNumberOfViews", 0));
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-views";
    }

}

/*
 * Describes the reply count column, reading a topic's number of replies from a search result.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;

public class NumberOfRepliesDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.number.of.replies";
    }

    @Override
    public String getFormatterName() {
        return "replies-formatter";
    }

    @Override
    public String getName() {
        return "replies";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Reads the indexed reply count with 0 as the fallback, so a result without
        // forumIndexPageNumberOfReplies shows 0 replies.
        return simpleValue(resultAccessor.getInt("forumIndexPageNumberOfReplies", 0));
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-replies";
    }
}

/*
 * Describes the last activity date column, reading a topic's date from a search result and handing
 * date filtering to LastActivityDateForumQuery.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.query.LastActivityDateForumQuery;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class LastActivityDateDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.last.activity.date";
    }

    @Override
    public String getFormatterName() {
        return "lastactivitydate-formatter";
    }

    @Override
    public String getName() {
        return "lastactivitydate";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Prefers the indexed forumIndexPageLastActivityDate field and gives the result's last
        // modification date as the fallback, so a topic missing that field still shows when it
        // last changed.
        return simpleValue(resultAccessor.getDate("forumIndexPageLastActivityDate", resultAccessor.getLastModificationDate()));
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-lastactivitydate";
    }

    @Override
    public SearchQuery getSearchQuery(List<String> filterValues, FilterValueType valueType) {
        // The filter values and value type are passed on as received; how they are read is left to
        // LastActivityDateForumQuery.getInstance.
        return LastActivityDateForumQuery.getInstance(filterValues, valueType);
    }

}

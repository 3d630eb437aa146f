/*
 * Describes the creation date column, reading a topic's date from a search result and handing date
 * filtering to CreationDateForumQuery.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.query.CreationDateForumQuery;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class CreationDateDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.creation.date";
    }

    @Override
    public String getFormatterName() {
        return "creationdate-formatter";
    }

    @Override
    public String getName() {
        return "creationdate";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // Prefers the indexed forumIndexPageCreationDate field and gives the result's own creation
        // date as the fallback, so results indexed without that field still carry a date.
        return simpleValue(resultAccessor.getDate("forumIndexPageCreationDate", resultAccessor.getCreationDate()));
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-creationdate";
    }

    @Override
    public SearchQuery getSearchQuery(List<String> filterValues, FilterValueType valueType) {
        // The filter values and value type are passed on as received; how they are read is left to
        // CreationDateForumQuery.getInstance.
        return CreationDateForumQuery.getInstance(filterValues, valueType);
    }

}

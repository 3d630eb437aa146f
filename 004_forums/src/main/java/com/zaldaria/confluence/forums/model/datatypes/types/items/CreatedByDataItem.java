/*
 * Describes the creator column: getData wraps the search result's creator user as one value, and
 * getSearchQuery turns a filter into an AuthorQuery.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.items;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataItem;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;
import com.zaldaria.confluence.forums.service.search.query.AuthorQuery;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

public class CreatedByDataItem extends AbstractDataItem {

    @Override
    public String getDefaultHeading() {
        return "com.zaldaria.confluence.restforum.datatype.created.by";
    }

    @Override
    public String getFormatterName() {
        return "createdby-formatter";
    }

    @Override
    public String getName() {
        return "createdby";
    }

    @Override
    public DataTypeValues getData(SearchResultAccessor resultAccessor) {
        // No index field or fallback is involved here, unlike the numeric and date items; the
        // creator comes straight from the accessor.
        return simpleValue(resultAccessor.getCreatorUser());
    }

    @Override
    public String getSearchSortKey() {
        return "forum-sort-createdby";
    }

    @Override
    public SearchQuery getSearchQuery(List<String> filterValues, FilterValueType valueType) {
        // Only the first filter value is used and valueType is ignored; the list must hold at
        // least one entry, since get(0) on an empty list throws IndexOutOfBoundsException.
        return new AuthorQuery(filterValues.get(0));
    }

}

/*
 * Looks up data item types and formatters by name, checks whether named types exist, builds a
 * search query for a named type from filter values, and flushes caches.
 */
package com.zaldaria.confluence.forums.model.datatypes;

import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface DataTypeManager {

	DataItemType getDataItemType(String name);

	Collection<DataItemType> getDataItemTypes();

	Set<DataItemType> getDataItemTypes(Set<String> names);

	boolean hasDataItemType(String name);

	boolean hasDataItemTypes(Set<String> names);

	DataTypeFormatter getDataTypeFormatter(String name);

	SearchQuery getSearchQuery(String dataItemTypeName, List<String> filterValues, FilterValueType valueType);

	void flushCaches();
}

package com.zaldaria.confluence.forums.model.datatypes;

import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

/**
 * Fully implementing this interface gives the most control.
 *
 * If your DataItem does not need to provide search capability (i.e. does it just display in UI) then you can
 * inherit from AbstractDataItem to leave out the search capability methods.
 */
public interface DataItemType {

	/**
	 * @return user-readable singular name, e.g. "Rating"
	 */
	String getDefaultHeading();

	/**
	 * The name of the formatter which will format this type of data
	 *
	 * @return name of a DataTypeFormatter
	 */
	String getFormatterName();

	/**
	 * unique data item type name - use upper or lower-case without camel-case or spaces in the name...
	 * @return required unique name of the data item
	 */
	String getName();

	/**
	 * Field names suitable for setup in searcher...
	 * @return exact field name from schema with type 'sort'
	 */
	String getSearchSortKey();

	/**
	 * Get data to be displayed into a DataTypeValues object... which has wrapper methods for reading into correct types
	 *
	 * @param searchResult accessor for the search result to read the data from
	 * @return a DataTypeValues object with required values
	 */
	DataTypeValues getData(SearchResultAccessor searchResult);

	/**
	 * Create this if you need a search/filtering capability for this data item
	 *
	 * @param filterValues list of values for this data type
	 * @param valueType type of the filter values
	 * @return search query
	 */
	SearchQuery getSearchQuery(List<String> filterValues, FilterValueType valueType);
}

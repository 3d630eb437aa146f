package com.zaldaria.confluence.forums.model.datatypes;

import com.zaldaria.confluence.forums.model.datatypes.values.DataTypeValuesBuilder;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.List;

/**
 * Provides empty search implementation and default value finder methods...
 *
 * If your DataItem does not need to provide search capability (i.e. does it just display in UI) then you can
 * use this to avoid having to provide implementations.
 */
public abstract class AbstractDataItem implements DataItemType {

	/**
	 * Null means this item offers no search or filtering; override to supply a query.
	 */
	@Override
	public SearchQuery getSearchQuery(final List<String> filterValues, final FilterValueType valueType) {
		return null;
	}

	/**
	 * The value is keyed by getName(), so that name must be the unique item name.
	 */
	protected DataTypeValues simpleValue(Object value) {
		return DataTypeValuesBuilder.simpleValue(getName(), value);
	}

	protected DataTypeValuesBuilder getValuesBuilder() {
		return DataTypeValuesBuilder.valuesBuilder();
	}
}

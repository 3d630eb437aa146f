package com.zaldaria.confluence.forums.model.datatypes;

import java.util.Date;
import java.util.Map;

/**
 * Thin interface for values...
 *
 * Values are looked up by key; typed getters are provided for String, Integer, Boolean and Date,
 * and a generic getter returns the value as the requested type.
 */
public interface DataTypeValues {

	Map<String, Object> getValuesAsMap();

	int getSize();

	boolean isEmpty();

	/**
	 * The typed getters below read the same keys as this one, each returning the value as its own
	 * type.
	 */
	Object getValue(String key);

	String getStringValue(String key);

	Integer getIntValue(String key);

	Boolean getBooleanValue(String key);

	Date getDateValue(String key);

	<T> T getValue(String key, Class<T> type);
}

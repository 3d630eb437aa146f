package com.zaldaria.confluence.forums.model.datatypes.values;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for data type values.
 */
public class DataTypeValuesBuilder {

	private final Map<String, Object> values;

	/**
	 * Constructor.
	 *
	 * @param values values storage
	 */
	private DataTypeValuesBuilder(Map<String, Object> values) {
		this.values = values;
	}

	/**
	 * Creates new builder.
	 *
	 * @return builder
	 */
	public static DataTypeValuesBuilder valuesBuilder() {
		// Each builder gets its own mutable map, so builders never share values with each other.
		return new DataTypeValuesBuilder(new HashMap<>());
	}

	/**
	 * Utility for creating DataTypeValues with single value only.
	 *
	 * @param key key for the value
	 * @param value value
	 * @return dataType values with one key-value
	 */
	public static DataTypeValues simpleValue(String key, Object value) {
		// Not tied to any builder. The singleton map is never empty, so the built instance always
		// wraps it and reports a size of 1.
		return new DataTypeValuesImpl(Collections.singletonMap(key, value));
	}

	/**
	 * Adds value to map
	 *
	 * @param key key of field
	 * @param value value
	 * @return this instance
	 */
	public DataTypeValuesBuilder addValue(String key, Object value) {
		// A repeated key replaces the earlier value. build() wraps this same map without copying
		// it, so values added after build() show up in a non-empty instance that was already
		// built.
		values.put(key, value);
		return this;
	}

	/**
	 * Builds the final instance of DataTypeValues.
	 *
	 * @return data-type values
	 */
	public DataTypeValues build() {
		return new DataTypeValuesImpl(values);
	}
}

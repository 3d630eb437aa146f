package com.zaldaria.confluence.forums.model.datatypes.values;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeValues;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * Default implementation of {@link DataTypeValues}
 */
public class DataTypeValuesImpl implements DataTypeValues {

	private final Map<String, Object> values;

	/**
	 * Constructor
	 *
	 * @param values the typed values
	 */
	public DataTypeValuesImpl(Map<String, Object> values) {
		// Both null and empty input become the shared empty map. getSize then returns 0 and every
		// lookup returns null.
		this.values = unmodifiable(values);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> getValuesAsMap() {
		return values;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSize() {
		return values.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return values.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStringValue(String key) {
		return getValue(key, String.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getIntValue(String key) {
		return getValue(key, Integer.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean getBooleanValue(String key) {
		return getValue(key, Boolean.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Date getDateValue(String key) {
		return getValue(key, Date.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T getValue(String key, Class<T> clazz) {
		Object value = values.get(key);
		// A value of another type yields null, the same as a missing key, rather than throwing
		// ClassCastException. Subclasses match, but no conversion happens: a Long 5 read through
		// getIntValue gives null.
		if (value != null && clazz.isAssignableFrom(value.getClass())) {
			return clazz.cast(value);
		} else {
			return null;
		}
	}
	/**
	 * Guard to ensure immutability
	 *
	 * @param values map of values to set
	 * @return an unmodifiable view of the specified map, or an empty map if it is null or empty
	 */
	private Map<String, Object> unmodifiable(final Map<String, Object> values) {
		if (values == null || values.isEmpty())
			return Collections.emptyMap();

		// This is a read-only view. Callers of getValuesAsMap get UnsupportedOperationException if
		// they try to modify it.
		return Collections.unmodifiableMap(values);
	}
}

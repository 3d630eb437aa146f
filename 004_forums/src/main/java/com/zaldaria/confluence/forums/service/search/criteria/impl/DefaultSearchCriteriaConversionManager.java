/*
 * Builds its registry once, at construction, from every SearchCriteriaConverter that Spring
 * injects, keyed by each converter's searchCriteriaType. Lookups use the exact runtime class of
 * the criteria, so a subclass of a registered criteria type finds no converter. An unknown type or
 * a null criteria object gives null from getConverter and false from hasConverter.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.service.search.criteria.SearchCriteriaConversionManager;
import com.zaldaria.confluence.forums.service.search.criteria.SearchCriteriaConverter;
import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Looks up the {@link SearchCriteriaConverter} for a {@link SearchCriteria} type
 */
@Component
public class DefaultSearchCriteriaConversionManager implements SearchCriteriaConversionManager {
	
	private final Map<Class<?>, SearchCriteriaConverter> converters;
	
	@Autowired
	public DefaultSearchCriteriaConversionManager(final List<SearchCriteriaConverter> searchCriteriaConverters) {
		converters = getConverters(searchCriteriaConverters);
	}
	
	@Override
	public <T extends SearchCriteria> SearchCriteriaConverter<T> getConverter(T searchCriteria) {
		return getConverterFor(searchCriteria);
	}
	
	@Override
	public <T extends SearchCriteria> SearchCriteriaConverter<T> getConverter(Class<T> searchCriteriaType) {
		return getConverterFor(searchCriteriaType);
	}

	@Override
	public <T extends SearchCriteria> boolean hasConverter(T searchCriteria) {
		return searchCriteria != null && converters.containsKey(searchCriteria.getClass());
	}

	@Override
	public <T extends SearchCriteria> boolean hasConverter(Class<T> searchCriteriaType) {
		return converters.containsKey(searchCriteriaType);
	}
	
	/**
	 * Gets the {@link SearchCriteriaConverter} for the given
	 * {@link SearchCriteria}.
	 * 
	 * @param criteria
	 *            the search criteria to be converted
	 * 
	 * @return the converter for the given search criteria or null if there is
	 *         no converter for that type
	 */
	@SuppressWarnings("unchecked")
	private <T extends SearchCriteria> SearchCriteriaConverter<T> getConverterFor(T criteria) {
		// The unchecked cast holds because each entry is stored under the type that its own
		// converter reports.
		return criteria == null || !hasConverter(criteria.getClass()) ? null : converters.get(criteria.getClass());
	}
	
	@SuppressWarnings("unchecked")
	private <T extends SearchCriteria> SearchCriteriaConverter<T> getConverterFor(Class<T> criteriaType) {
		return !hasConverter(criteriaType) ? null : converters.get(criteriaType);
	}

	private Map<Class<?>, SearchCriteriaConverter> getConverters(final List<SearchCriteriaConverter> criteriaConverters) {
		Map<Class<?>, SearchCriteriaConverter> map = new HashMap<>(criteriaConverters.size());
		
		for (SearchCriteriaConverter converter : criteriaConverters) {
			// If two converters report the same type, the later one in the injected list replaces
			// the earlier one.
			map.put(converter.searchCriteriaType(), converter);
		}
		
		return map;
	}

}

/*
 * Looks up the SearchCriteriaConverter for a criteria object or a criteria class, and reports
 * whether one exists so callers can check before converting.
 */
package com.zaldaria.confluence.forums.service.search.criteria;

import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;

public interface SearchCriteriaConversionManager {

	<T extends SearchCriteria> SearchCriteriaConverter<T> getConverter(T searchCriteria);
	
	<T extends SearchCriteria> SearchCriteriaConverter<T> getConverter(Class<T> searchCriteriaType);
	
	<T extends SearchCriteria> boolean hasConverter(T searchCriteria);
	
	<T extends SearchCriteria> boolean hasConverter(Class<T> searchCriteriaType);
	
}

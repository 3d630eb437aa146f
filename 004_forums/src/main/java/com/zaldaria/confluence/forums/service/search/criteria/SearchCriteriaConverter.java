/*
 * Turns one criteria type into a ContentSearch; searchCriteriaType names the class handled, so
 * that a registry can key converters by it.
 */
package com.zaldaria.confluence.forums.service.search.criteria;

import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;
import com.atlassian.confluence.search.v2.ContentSearch;

/**
 * Converts {@link SearchCriteria} into {@link ContentSearch}
 */
public interface SearchCriteriaConverter<T extends SearchCriteria> {
	
	Class<T> searchCriteriaType();

	ContentSearch convertToContentSearch(T searchCriteria);

}

/*
 * Runs a prepared ContentSearch and wraps what it finds as SearchResultAccessors.
 */
package com.zaldaria.confluence.forums.service.search;

import com.zaldaria.confluence.forums.service.search.exception.InvalidSearchQueryException;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;
import com.atlassian.confluence.search.v2.ContentSearch;

/**
 * Service to delegate the execution of a {@link ContentSearch}
 */
public interface SearchManagerDelegate {

	SearchResultAccessors search(ContentSearch contentSearch) throws InvalidSearchQueryException;

	/**
	 * Unlike search, this method declares no InvalidSearchQueryException, so callers do not have
	 * to handle it.
	 */
	SearchResultAccessors safeSearch(ContentSearch contentSearch);
}

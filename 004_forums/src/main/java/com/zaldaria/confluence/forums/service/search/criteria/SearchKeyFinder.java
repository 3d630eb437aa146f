/*
 * Extracts the set of search key names that appear in a query string.
 */
package com.zaldaria.confluence.forums.service.search.criteria;

import java.util.Set;

public interface SearchKeyFinder {
	
	Set<String> findSearchKeys(String searchQuery);

}

/*
 * Rewrites a query string, or a set of search keys, into translated form.
 */
package com.zaldaria.confluence.forums.service.search.criteria;

import java.util.Set;

public interface SearchQueryTranslator {
	
	String translateQuery(String searchQuery);

	Set<String> translateSearchKeys(Set<String> searchKeys);

}

/*
 * Maps search keys to index names and back, either one at a time or in sets, and offers a way to
 * flush cached mappings.
 */
package com.zaldaria.confluence.forums.service.search;

import java.util.Set;

public interface SearchKeyIndexResolver {
	
	String resolveIndex(String searchKey);
	
	Set<String> resolveIndexes(Set<String> searchKeys);
	
	boolean hasIndex(String searchKey);

	boolean hasIndexes(Set<String> searchKeys);
	
	Set<String> getSearchKeys(String index);
	
	Set<String> getAllSearchKeys();
	
	void flushCaches();
	
}

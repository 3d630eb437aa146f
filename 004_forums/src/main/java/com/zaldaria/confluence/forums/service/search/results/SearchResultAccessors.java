package com.zaldaria.confluence.forums.service.search.results;

/**
 * The hits of one page of a search, with the count of all hits the search found.
 */
public interface SearchResultAccessors extends Iterable<SearchResultAccessor> {

    int size();

    int getUnfilteredResultsCount();
}

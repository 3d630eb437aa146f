// Stand-in for the host: the page of hits a v2 search returns, with the count of all hits.
package com.atlassian.confluence.search.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchResults implements Iterable<SearchResult> {
    private final List<SearchResult> results;
    private final int unfilteredResultsCount;

    public SearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this.results = new ArrayList<>(results);
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    public int size() { return results.size(); }

    /** All hits of the search, not only the ones on this page. */
    public int getUnfilteredResultsCount() { return unfilteredResultsCount; }

    @Override
    public Iterator<SearchResult> iterator() { return results.iterator(); }
}

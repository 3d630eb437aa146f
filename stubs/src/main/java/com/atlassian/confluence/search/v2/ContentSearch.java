// Stand-in for the host: a v2 search of content: a query, an optional sort and the page of results
// wanted, or (the older form) a filter on the hits and a result filter that gives that page.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;

public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final int startOffset;
    private final int limit;
    private final SearchFilter searchFilter;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this(query, sort, null, startOffset, limit);
    }

    /** A null result filter gives every hit. */
    public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, ResultFilter resultFilter) {
        this(query, sort, searchFilter, resultFilter instanceof SubsetResultFilter ? ((SubsetResultFilter) resultFilter).getStartOffset() : 0,
                resultFilter instanceof SubsetResultFilter ? ((SubsetResultFilter) resultFilter).getMaxResults() : Integer.MAX_VALUE);
    }

    private ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.searchFilter = searchFilter;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQuery getQuery() { return query; }

    /** Null when the results keep the index's own order. */
    public SearchSort getSort() { return sort; }

    /** Null when every hit passes. */
    public SearchFilter getSearchFilter() { return searchFilter; }

    public int getStartOffset() { return startOffset; }

    public int getLimit() { return limit; }
}

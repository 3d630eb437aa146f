// Stand-in for the host: a v2 search of content: a query, an optional sort and the page of results wanted.
package com.atlassian.confluence.search.v2;

public class ContentSearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this.query = query;
        this.sort = sort;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    public SearchQuery getQuery() { return query; }

    /** Null when the results keep the index's own order. */
    public SearchSort getSort() { return sort; }

    public int getStartOffset() { return startOffset; }

    public int getLimit() { return limit; }
}

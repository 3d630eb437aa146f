// Stand-in for the host: the results of a search that found nothing.
package com.atlassian.confluence.search.v2.lucene;

import com.atlassian.confluence.search.v2.SearchResults;

import java.util.Collections;

public class LuceneSearchResults {
    public static final SearchResults EMPTY_RESULTS = new SearchResults(Collections.emptyList(), 0);
}

// Stand-in for the host: runs v2 searches against the search index.
package com.atlassian.confluence.search.v2;

public interface SearchManager {
    SearchResults search(ContentSearch search) throws InvalidSearchException;
}

// Stand-in for the host: runs v2 searches against the search index.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchManager {
    SearchResults search(ContentSearch search) throws InvalidSearchException;

    default SearchResults search(ISearch search) throws InvalidSearchException { return search((ContentSearch) search); }

    /** The content of each hit, in the hits' order; with checkForNulls, hits whose content is gone are left out. */
    List convertToEntities(SearchResults results, boolean checkForNulls);
}

// Stand-in for the host: one part of a v2 search; the search manager reads what it holds and expands it.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchQuery {
    String getKey();

    List<?> getParameters();

    /** Gives the query the search manager runs in place of this one; a plain query stands for itself. */
    default SearchQuery expand() { return this; }
}

// Stand-in for the host: a condition every hit of a search must meet, checked on its index entry.
package com.atlassian.confluence.search.v2;

public interface SearchFilter {
    /** Whether the hit passes; the search manager asks it. */
    boolean accepts(SearchResult hit);

    /** The hits that pass this filter and the other. */
    default SearchFilter and(SearchFilter other) { return hit -> accepts(hit) && other.accepts(hit); }
}

// Stand-in for the host: how v2 search results are ordered; the search manager expands it and reads its fields.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
    enum Order { ASCENDING, DESCENDING }

    /** How the values of a sort field are compared. */
    enum Type { STRING, LONG, INTEGER }

    String getKey();

    Order getOrder();

    /** Gives the sort the search manager applies in place of this one; a plain sort stands for itself. */
    default SearchSort expand() { return this; }
}

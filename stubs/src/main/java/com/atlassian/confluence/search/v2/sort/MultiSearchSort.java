// Stand-in for the host: orders results by the first sort, then by the next one among equals, and so on.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MultiSearchSort implements SearchSort {
    private final List<SearchSort> searchSorts;

    public MultiSearchSort(Collection<? extends SearchSort> searchSorts) {
        this.searchSorts = Collections.unmodifiableList(new ArrayList<>(searchSorts));
    }

    public List<SearchSort> getSearchSorts() { return searchSorts; }

    @Override
    public String getKey() { return "multi"; }

    /** The order of the first sort, or null when there is none. */
    @Override
    public Order getOrder() { return searchSorts.isEmpty() ? null : searchSorts.get(0).getOrder(); }
}

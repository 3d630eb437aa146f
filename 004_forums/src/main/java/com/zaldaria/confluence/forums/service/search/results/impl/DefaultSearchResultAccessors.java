/*
 * Holds one page of search hits as accessors together with the hit count from before filtering.
 * Callers can iterate what was kept and still report the larger total, because size() counts only
 * the kept accessors.
 */
package com.zaldaria.confluence.forums.service.search.results.impl;

import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessors;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DefaultSearchResultAccessors implements SearchResultAccessors {

    /**
     * Shared by every search that found nothing.
     */
    public static final SearchResultAccessors EMPTY_RESULT_ACCESSORS =
            new DefaultSearchResultAccessors(Collections.emptyList(), 0);

    private final List<SearchResultAccessor> accessors;
    private final int unfilteredResultsCount;

    public DefaultSearchResultAccessors(List<SearchResultAccessor> accessors, int unfilteredResultsCount) {
        // The unmodifiable wrapper blocks changes through this object and its iterator, but it is
        // a view, so later changes to the caller's list still show here.
        this.accessors = Collections.unmodifiableList(accessors);
        this.unfilteredResultsCount = unfilteredResultsCount;
    }

    @Override
    public int size() {
        return accessors.size();
    }

    @Override
    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }

    @Override
    public Iterator<SearchResultAccessor> iterator() {
        return accessors.iterator();
    }
}

// Stand-in for the host: lets through the hits that carry at least one of the labels.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchResult;
import host.Index;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LabelsSearchFilter implements SearchFilter {
    private final Set<String> labels;

    public LabelsSearchFilter(Set<String> labels) { this.labels = new HashSet<>(labels); }

    public boolean accepts(SearchResult hit) { return !Collections.disjoint(labels, hit.getFieldValues(Index.LABEL)); }
}

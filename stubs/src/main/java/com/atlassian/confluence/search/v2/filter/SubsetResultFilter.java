// Stand-in for the host: the hits from a start index, at most a given number of them.
package com.atlassian.confluence.search.v2.filter;

import com.atlassian.confluence.search.v2.ResultFilter;

public class SubsetResultFilter implements ResultFilter {
    private final int startOffset;
    private final int maxResults;

    public SubsetResultFilter(int startOffset, int maxResults) {
        this.startOffset = startOffset;
        this.maxResults = maxResults;
    }

    public int getStartOffset() { return startOffset; }

    public int getMaxResults() { return maxResults; }
}

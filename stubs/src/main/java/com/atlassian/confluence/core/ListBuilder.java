// Stand-in for the host: a list handed out a page at a time.
package com.atlassian.confluence.core;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder<T> {
    private final List<T> items;

    public ListBuilder(List<T> items) { this.items = new ArrayList<>(items); }

    public int getAvailableSize() { return items.size(); }

    /** Up to maxResults items from the offset on. */
    public List<T> getPage(int offset, int maxResults) {
        int from = Math.min(Math.max(offset, 0), items.size());
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + Math.max(maxResults, 0))));
    }
}

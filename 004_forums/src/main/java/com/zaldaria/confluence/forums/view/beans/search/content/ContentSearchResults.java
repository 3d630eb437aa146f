/*
 * Holds one page of search results: the total match count, the offset of this page and its items,
 * which the forum and topic subclasses expose under JSON names.
 */
package com.zaldaria.confluence.forums.view.beans.search.content;

import com.zaldaria.confluence.forums.view.beans.Content;

import java.util.List;

public abstract class ContentSearchResults<T extends Content> {

    protected final int total;

    protected final int offset;

    protected final List<T> results;

    public ContentSearchResults(int total, int offset, List<T> results) {
        this.total = total;
        this.offset = offset;
        // The caller's list reference itself is stored, so later changes to that list show through
        // getResults.
        this.results = results;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }

    public List<T> getResults() {
        return results;
    }

}

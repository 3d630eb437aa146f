/*
 * Base for the forum's sort definitions. It holds the key, order and options given at
 * construction. expand() turns a subclass's field sorts into one MultiSearchSort and can put a
 * sticky-topic sort first.
 */
package com.zaldaria.confluence.forums.service.search.sort;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.FieldSort;
import com.atlassian.confluence.search.v2.sort.MultiSearchSort;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public abstract class ForumSearchSort implements SearchSort {

    private final Order order;
    private final String key;
    private final ForumSearchSortOptions options;

    public ForumSearchSort(String key,Order order, final ForumSearchSortOptions options) {
        this.key = key;
        this.order = order;
        this.options = options;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Order getOrder() {
        return order;
    }

    public ForumSearchSortOptions getOptions() {
        return options;
    }

    /**
     * Subclasses return their field sorts in priority order, first entry most significant.
     */
    protected abstract SearchSort[] getFieldSort();

    @Override
    public SearchSort expand() {
        SearchSort[] fieldSort = getFieldSort();

        if(getOptions().isStickyOnTop()){
            // Inserting at index 0 makes the descending sticky flag the primary key, so {date}
            // becomes {sticky, date}. The subclass fields then only order topics within the sticky
            // group and within the non-sticky group.
            fieldSort = (SearchSort[]) ArrayUtils.add(fieldSort,0,getStickyTopicSort());
        }
        return new MultiSearchSort(Arrays.asList(fieldSort));
    }

    private SearchSort getStickyTopicSort() {
        return new FieldSort("forumIndexPageIsSticky", SearchSort.Type.STRING, Order.DESCENDING);
    }
}

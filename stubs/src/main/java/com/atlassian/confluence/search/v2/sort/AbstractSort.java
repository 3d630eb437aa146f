// Stand-in for the host: a sort on the index field its key names.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public abstract class AbstractSort implements SearchSort {
    private final String key;
    private final Order order;

    protected AbstractSort(String key, Order order) {
        this.key = key;
        this.order = order;
    }

    public String getKey() { return key; }

    public Order getOrder() { return order; }

    public SearchSort expand() { return new FieldSort(key, Type.STRING, order); }
}

// Stand-in for the host: orders results by the values of one index field, compared as the given type.
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.search.v2.SearchSort;

public class FieldSort implements SearchSort {
    private final String fieldName;
    private final Order order;

    public FieldSort(String fieldName, Type type, Order order) {
        this.fieldName = fieldName;
        this.order = order;
    }

    public String getFieldName() { return fieldName; }

    @Override
    public String getKey() { return fieldName; }

    @Override
    public Order getOrder() { return order; }
}

// Stand-in for the host: orders results by the text of one index field with case ignored.
package com.atlassian.confluence.search.v2.sort;

public class LowercaseFieldSort extends FieldSort {
    public LowercaseFieldSort(String fieldName, Order order) {
        super(fieldName, Type.STRING, order);
    }
}

/*
 * Kinds of filter value. fromString matches names case-insensitively, so "range" gives RANGE, and
 * null or any other text falls back to SIMPLE.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

public enum FilterValueType {
    SIMPLE,

    RANGE;

    public static FilterValueType fromString(String valueType) {
        for (FilterValueType filterValueType : values()) {
            if (filterValueType.name().equalsIgnoreCase(valueType)) {
                return filterValueType;
            }
        }
        return SIMPLE;
    }
}

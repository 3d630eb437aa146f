/*
 * Sort direction for topic searches, mapped onto the Confluence search sort order. from treats
 * only a case-insensitive "asc" as ascending; null, blank or any other text gives DESC.
 */
package com.zaldaria.confluence.forums.view.beans.search.topics;

import com.atlassian.confluence.search.v2.SearchSort;

public enum SortOrder {

    ASC,
    DESC;

    public static SortOrder from(String order) {
        return ASC.name().equalsIgnoreCase(order) ? ASC : DESC;
    }

    public SearchSort.Order toSortOrder() {
        return ASC.equals(this) ? SearchSort.Order.ASCENDING : SearchSort.Order.DESCENDING;
    }
}

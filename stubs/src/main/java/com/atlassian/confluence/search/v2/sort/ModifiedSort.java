// Stand-in for the host: orders hits by the date of the last change.
package com.atlassian.confluence.search.v2.sort;

public class ModifiedSort extends AbstractSort {
    public ModifiedSort(Order order) { super("modified", order); }
}

// Stand-in for the host: orders hits by creation date.
package com.atlassian.confluence.search.v2.sort;

public class CreatedSort extends AbstractSort {
    public CreatedSort(Order order) { super("created", order); }
}

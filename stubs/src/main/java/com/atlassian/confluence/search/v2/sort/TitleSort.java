// Stand-in for the host: orders hits by title, ignoring case.
package com.atlassian.confluence.search.v2.sort;

public class TitleSort extends AbstractSort {
    public TitleSort(Order order) { super("titleLowercase", order); }
}

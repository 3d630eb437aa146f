// Stand-in for the host: a list of results (e.g. groups) read by iterating over it.
package com.atlassian.user.search.page;

import java.util.ArrayList;
import java.util.List;

public interface Pager<T> extends Iterable<T> {
    /** The results held in this pager, in order. */
    default List<T> getCurrentPage() {
        List<T> page = new ArrayList<>();
        forEach(page::add);
        return page;
    }

    default boolean isEmpty() { return !iterator().hasNext(); }
}

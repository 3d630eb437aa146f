// Stand-in for the host: the search index's manager; index changes are written at once, so
// flushing the queue has nothing left to do.
package com.atlassian.confluence.search.lucene;

import com.atlassian.confluence.search.IndexManager;

public interface ConfluenceIndexManager extends IndexManager {
    default void flushQueue() { }
}

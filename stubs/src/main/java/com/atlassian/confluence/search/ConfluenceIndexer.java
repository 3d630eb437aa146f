// Stand-in for the host: brings one piece of content up to date in the search index.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void reIndex(ContentEntityObject content);

    default void index(ContentEntityObject content) { reIndex(content); }
}

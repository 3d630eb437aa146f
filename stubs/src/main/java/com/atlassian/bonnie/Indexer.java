// Stand-in for the host: adds content to the search index.
package com.atlassian.bonnie;

import com.atlassian.confluence.core.ContentEntityObject;

public interface Indexer {
    void index(ContentEntityObject content);
}

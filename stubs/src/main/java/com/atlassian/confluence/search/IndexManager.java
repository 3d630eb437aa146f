// Stand-in for the host: rebuilds the whole search index.
package com.atlassian.confluence.search;

public interface IndexManager {
    void reIndex();
}

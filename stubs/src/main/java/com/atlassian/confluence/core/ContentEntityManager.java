// Stand-in for the host: finds any content by its id.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    ContentEntityObject getById(long id);
}

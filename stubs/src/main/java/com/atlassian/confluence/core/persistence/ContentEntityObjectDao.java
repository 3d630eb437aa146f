// Stand-in for the host: the store of content.
package com.atlassian.confluence.core.persistence;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ContentEntityObjectDao {
    void remove(ContentEntityObject content);
}

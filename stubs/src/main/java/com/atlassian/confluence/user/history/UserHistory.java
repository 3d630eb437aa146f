// Stand-in for the host: the content a user viewed lately, kept in their session.
package com.atlassian.confluence.user.history;

import java.util.ArrayList;
import java.util.List;

public class UserHistory {
    /** Ids of the content viewed, latest first. */
    private final List<Long> content = new ArrayList<>();

    public List<Long> getContent() { return content; }

    public void addContentEntity(long id) {
        content.remove(Long.valueOf(id));
        content.add(0, id);
    }
}

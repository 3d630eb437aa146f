// Stand-in for the host: keeps only the content that a user, with the given groups, may view.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ContentPermissionsQuery implements SearchQuery {
    private final ConfluenceUser user;
    private final List<String> groupNames;

    private ContentPermissionsQuery(ConfluenceUser user, List<String> groupNames) {
        this.user = user;
        this.groupNames = Collections.unmodifiableList(groupNames);
    }

    public static Builder builder() { return new Builder(); }

    /** Null for an anonymous user. */
    public ConfluenceUser getUser() { return user; }

    @Override
    public String getKey() { return "contentPermissions"; }

    @Override
    public List<?> getParameters() { return Arrays.asList(user == null ? null : user.getName(), groupNames); }

    public static class Builder {
        private ConfluenceUser user;
        private final List<String> groupNames = new ArrayList<>();

        public Builder user(ConfluenceUser user) {
            this.user = user;
            return this;
        }

        public Builder groupNames(Collection<String> groupNames) {
            if (groupNames != null) this.groupNames.addAll(groupNames);
            return this;
        }

        public ContentPermissionsQuery build() { return new ContentPermissionsQuery(user, groupNames); }
    }
}

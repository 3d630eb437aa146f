// Stand-in for the host: matches content created by the user of that name.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import host.Index;

import java.util.Collections;
import java.util.List;

public class CreatorQuery implements SearchQuery {
    private final String creator;

    public CreatorQuery(String creator) { this.creator = creator; }

    public String getKey() { return "creator"; }

    public List<?> getParameters() { return Collections.singletonList(creator); }

    public SearchQuery expand() { return new TermQuery(Index.CREATOR, creator); }
}

/*
 * Filters forum pages on their locked state, which the index stores as a string term.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TermQuery;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class LockedTopicsQuery  implements SearchQuery {

    private static final String KEY = "topics-locked-filter-key";
    private boolean includeLockedTopics;

    public LockedTopicsQuery(boolean includeLockedTopics) {
        this.includeLockedTopics = includeLockedTopics;
    }


    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public List<?> getParameters() {
        return ImmutableList.of(includeLockedTopics);
    }



    @Override
    public SearchQuery expand() {
        // true selects only pages indexed with "1" and false only those with "0". This is an exact
        // term match, so false excludes locked topics rather than including both kinds.
        return  new TermQuery("forumIndexPageIsLockedInt", includeLockedTopics ? "1" : "0");
    }
}

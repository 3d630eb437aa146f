package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.search.v2.SearchQuery;

/**
 * Abstract Forums query that gives implementation to the expand method.
 */
public abstract class AbstractForumsQuery implements SearchQuery {

    /**
     * Already a primitive query, so expansion returns itself unchanged.
     */
    @Override
    public SearchQuery expand() {
        return this;
    }
}

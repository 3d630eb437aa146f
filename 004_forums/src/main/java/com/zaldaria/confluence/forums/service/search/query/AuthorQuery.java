/*
 * Filters forum pages by author. The single search term is matched against either the indexed
 * author username or the author full name, and the key and parameter list identify the query to
 * the search framework.
 */
package com.zaldaria.confluence.forums.service.search.query;

import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchPrimitive;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.List;

@SearchPrimitive
public class AuthorQuery implements SearchQuery {

    public static final String AUTHOR_FILTER_KEY = "author-filter-key";

    public String itemCreatedBy;

    public AuthorQuery(String itemCreatedBy) {
        this.itemCreatedBy = itemCreatedBy;
    }


    @Override
    public String getKey() {
        return AUTHOR_FILTER_KEY;
    }

    @Override
    public List<?> getParameters() {
        return ImmutableList.of(itemCreatedBy);
    }

    public String getItemCreatedBy() {
        return itemCreatedBy;
    }


    /**
     * Both TextFieldQuery objects go in the should clause of the BooleanQuery, with must and
     * must-not left null. A page matches when either field contains all terms of itemCreatedBy.
     */
    @Override
    public SearchQuery expand() {
        return new BooleanQuery(null, Arrays.asList(
                new TextFieldQuery("forumIndexPageAuthorUsername", itemCreatedBy, BooleanOperator.AND),
                new TextFieldQuery("forumIndexPageAuthorFullName", itemCreatedBy, BooleanOperator.AND)
    ), null);
    }
}

// Stand-in for the host: joins queries: all must match, at least one should match (when there are any), none
// of the must-not may match, and the filters narrow the hits without counting towards relevance.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BooleanQuery implements SearchQuery {
    private final List<SearchQuery> mustQueries;
    private final List<SearchQuery> shouldQueries;
    private final List<SearchQuery> mustNotQueries;
    private final List<SearchQuery> filters;

    /** Any of the collections may be null, which stands for none. */
    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                        Collection<? extends SearchQuery> mustNot) {
        this(must, should, mustNot, null);
    }

    private BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                         Collection<? extends SearchQuery> mustNot, Collection<? extends SearchQuery> filters) {
        this.mustQueries = copy(must);
        this.shouldQueries = copy(should);
        this.mustNotQueries = copy(mustNot);
        this.filters = copy(filters);
    }

    private static List<SearchQuery> copy(Collection<? extends SearchQuery> queries) {
        return queries == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(queries));
    }

    public static Builder builder() { return new Builder(); }

    /** All the queries must match. */
    public static SearchQuery composeAndQuery(Set<SearchQuery> queries) { return new BooleanQuery(queries, null, null); }

    public List<SearchQuery> getMustQueries() { return mustQueries; }

    public List<SearchQuery> getShouldQueries() { return shouldQueries; }

    public List<SearchQuery> getMustNotQueries() { return mustNotQueries; }

    public List<SearchQuery> getFilters() { return filters; }

    @Override
    public String getKey() { return "boolean"; }

    @Override
    public List<?> getParameters() { return Arrays.asList(mustQueries, shouldQueries, mustNotQueries, filters); }

    public static class Builder {
        private final List<SearchQuery> must = new ArrayList<>();
        private final List<SearchQuery> mustNot = new ArrayList<>();
        private final List<SearchQuery> filters = new ArrayList<>();

        public Builder addMust(Collection<? extends SearchQuery> queries) {
            must.addAll(queries);
            return this;
        }

        public Builder addMustNot(Collection<? extends SearchQuery> queries) {
            mustNot.addAll(queries);
            return this;
        }

        public Builder addFilter(SearchQuery filter) {
            filters.add(filter);
            return this;
        }

        public BooleanQuery build() { return new BooleanQuery(must, null, mustNot, filters); }
    }
}

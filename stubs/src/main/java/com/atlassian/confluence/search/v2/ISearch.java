// Stand-in for the host: a search to run: its query, sort, and the filters on its hits.
package com.atlassian.confluence.search.v2;

public interface ISearch {
    SearchQuery getQuery();

    SearchSort getSort();
}

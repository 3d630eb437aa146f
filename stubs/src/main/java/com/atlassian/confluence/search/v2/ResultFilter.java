// Stand-in for the host: which of the ordered hits of a search are given back.
package com.atlassian.confluence.search.v2;

public interface ResultFilter {
}

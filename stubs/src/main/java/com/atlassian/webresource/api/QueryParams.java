// Stand-in for the host: the query parameters of a web resource's URL.
package com.atlassian.webresource.api;

public interface QueryParams {
    String get(String key);
}

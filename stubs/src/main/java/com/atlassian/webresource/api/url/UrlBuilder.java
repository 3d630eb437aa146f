// Stand-in for the host: builds the URL of a web resource; a transformer adds its query parameters.
package com.atlassian.webresource.api.url;

public interface UrlBuilder {
    void addToQueryString(String key, String value);
}

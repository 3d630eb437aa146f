// Stand-in for the host: builds the URL of a web resource; a transformer's URL builder is handed it.
package com.atlassian.webresource.api.url;

public interface UrlBuilder {
}

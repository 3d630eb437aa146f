// Stand-in for the host: adds a transformer's parameters to the URL of the resources it transforms.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.url.UrlBuilder;

public interface TransformerUrlBuilder {
    void addToUrl(UrlBuilder urlBuilder);
}

// Stand-in for the host: a plug-in's web resource transformer, named by a transformer element.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.webresource.api.transformer.TransformerParameters;

public interface WebResourceTransformerFactory {
    TransformerUrlBuilder makeUrlBuilder(TransformerParameters parameters);

    UrlReadingWebResourceTransformer makeResourceTransformer(TransformerParameters parameters);
}

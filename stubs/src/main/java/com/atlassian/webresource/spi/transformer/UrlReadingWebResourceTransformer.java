// Stand-in for the host: transforms a web resource, reading only what its URL carries.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;
import com.atlassian.webresource.api.QueryParams;

public interface UrlReadingWebResourceTransformer {
    DownloadableResource transform(TransformableResource transformableResource, QueryParams params);
}

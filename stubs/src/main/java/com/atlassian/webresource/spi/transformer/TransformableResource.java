// Stand-in for the host: a web resource as handed to a transformer.
package com.atlassian.webresource.spi.transformer;

import com.atlassian.plugin.servlet.DownloadableResource;

public interface TransformableResource {
    /** The resource as it stands before this transformer (after the ones before it). */
    DownloadableResource nextResource();
}

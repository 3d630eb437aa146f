// Stand-in for the host: a resource the host serves for download, such as a web resource's script.
package com.atlassian.plugin.servlet;

import java.io.IOException;
import java.io.OutputStream;

public interface DownloadableResource {
    /** Writes the resource's bytes. */
    void streamResource(OutputStream out) throws IOException;
}

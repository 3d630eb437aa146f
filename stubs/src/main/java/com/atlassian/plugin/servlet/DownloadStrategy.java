// Stand-in for the host: serves the downloads whose URL path it matches.
package com.atlassian.plugin.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

public interface DownloadStrategy {
    boolean matches(String urlPath);

    void serveFile(HttpServletRequest request, HttpServletResponse response) throws IOException;
}

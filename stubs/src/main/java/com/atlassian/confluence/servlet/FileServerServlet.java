// Stand-in for the host: a servlet that hands each request to the first download strategy that
// matches its path; 404 when none does.
package com.atlassian.confluence.servlet;

import com.atlassian.plugin.servlet.DownloadStrategy;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.List;

public abstract class FileServerServlet extends HttpServlet {
    protected abstract List<DownloadStrategy> getDownloadStrategies();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        for (DownloadStrategy strategy : getDownloadStrategies()) {
            if (strategy.matches(path)) {
                strategy.serveFile(request, response);
                return;
            }
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
}

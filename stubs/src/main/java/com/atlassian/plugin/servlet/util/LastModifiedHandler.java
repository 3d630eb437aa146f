// Stand-in for the host: answers "not modified" when the client's copy is as new as the file, and
// otherwise sets the Last-Modified header.
package com.atlassian.plugin.servlet.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LastModifiedHandler {
    /** True when the response is complete (304): the client's copy is current. */
    public static boolean checkRequest(HttpServletRequest request, HttpServletResponse response, long lastModified) {
        long since = request.getDateHeader("If-Modified-Since");
        long seconds = lastModified / 1000 * 1000;
        if (since >= 0 && seconds <= since) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return true;
        }
        response.setDateHeader("Last-Modified", seconds);
        return false;
    }
}

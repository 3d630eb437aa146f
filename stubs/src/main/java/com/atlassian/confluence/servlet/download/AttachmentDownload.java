// Stand-in for the host: the base of the download strategies: the subclass opens the stream (or
// answers the response itself and gives null), and the download is copied to the response.
package com.atlassian.confluence.servlet.download;

import com.atlassian.plugin.servlet.DownloadStrategy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;

public abstract class AttachmentDownload implements DownloadStrategy {
    public abstract InputStream getStreamForDownload(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public void serveFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try (InputStream in = getStreamForDownload(request, response)) {
            if (in != null) in.transferTo(response.getOutputStream());
        }
    }

    protected void setHeadersForAttachment(String name, long length, String contentType, HttpServletRequest request,
                                           HttpServletResponse response) {
        response.setContentType(contentType);
        if (length >= 0) response.setContentLength((int) length);
        response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
    }
}

// Stand-in for the host: reads a file on disk for a download.
package com.atlassian.confluence.importexport.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloadResourceReader {
    private final File file;

    /** The flag says whether the file is removed once read; the host keeps it. */
    public FileDownloadResourceReader(File file, boolean deleteWhenRead) { this.file = file; }

    public String getName() { return file.getName(); }

    public long getContentLength() { return file.length(); }

    public long getLastModificationDate() { return file.lastModified(); }

    /** The file's content, or null when it can't be opened. */
    public InputStream getStreamForReading() {
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }
}

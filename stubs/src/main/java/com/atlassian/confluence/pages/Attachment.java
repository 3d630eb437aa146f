// Stand-in for the host: a file attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private byte[] data = new byte[0];
    private String contentType = "application/octet-stream";
    private long fileSize;
    private String comment;

    public Attachment() { }

    public Attachment(String fileName, String contentType, long fileSize, String comment) {
        setTitle(fileName);
        this.contentType = contentType;
        this.fileSize = fileSize;
        this.comment = comment;
    }

    public String getType() { return CONTENT_TYPE; }

    public String getFileName() { return getTitle(); }

    public void setFileName(String fileName) { setTitle(fileName); }

    public byte[] getData() { return data; }

    /** Sets the file's bytes, and so its size. */
    public void setData(byte[] data) {
        this.data = data;
        this.fileSize = data.length;
    }

    public InputStream getContentsAsStream() throws IOException { return new ByteArrayInputStream(data); }

    public String getContentType() { return contentType; }

    public void setContentType(String contentType) { this.contentType = contentType; }

    public long getFileSize() { return fileSize; }

    public void setFileSize(long fileSize) { this.fileSize = fileSize; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public void setAttachmentVersion(int version) { setVersion(version); }

    /**
     * In this stub the file name goes into the path exactly as stored, while Confluence
     * URL-encodes it, so names with spaces or reserved characters give a different path here.
     */
    public String getDownloadPath() {
        return "/download/attachments/" + (container == null ? 0 : container.getId()) + "/" + getFileName();
    }

    public ContentEntityObject getContainer() { return container; }

    public void setContainer(ContentEntityObject container) { this.container = container; }
}

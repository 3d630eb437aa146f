// Stand-in for the host: a file attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Attachment extends ContentEntityObject {
    public static final String CONTENT_TYPE = "attachment";

    private ContentEntityObject container;
    private byte[] data = new byte[0];

    public String getType() { return CONTENT_TYPE; }

    public String getFileName() { return getTitle(); }

    public byte[] getData() { return data; }

    public void setData(byte[] data) { this.data = data; }

    public ContentEntityObject getContainer() { return container; }

    public void setContainer(ContentEntityObject container) { this.container = container; }
}

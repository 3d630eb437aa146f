// Stand-in for the host: the files attached to content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.List;

public class AttachmentManager {
    public List<Attachment> getAttachments(ContentEntityObject content) { return content.getAttachments(); }
}

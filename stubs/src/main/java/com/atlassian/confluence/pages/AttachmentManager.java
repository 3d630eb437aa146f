// Stand-in for the host: the files attached to content, kept with the host's content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AttachmentManager {
    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        return content == null ? null : content.getAttachmentNamed(fileName);
    }

    public List<Attachment> getLatestVersionsOfAttachments(ContentEntityObject content) {
        return content.getLatestVersionsOfAttachments();
    }

    public InputStream getAttachmentData(Attachment attachment) { return new ByteArrayInputStream(attachment.getData()); }

    /**
     * Stores the data read from the stream as the attachment's file and saves it with the host's
     * content; the attachment belongs to the content it was added to.
     */
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data) throws IOException {
        attachment.setData(data.readAllBytes());
        ContentEntityObject container = attachment.getContainer();
        if (container != null && !container.getAttachments().contains(attachment)) container.getAttachments().add(attachment);
        Host.get().pages.saveContentEntity(attachment, AuthenticatedUserThreadLocal.getUsername());
    }

    public void removeAttachments(List<? extends Attachment> attachments) {
        for (Attachment attachment : attachments) {
            if (attachment.getContainer() != null) attachment.getContainer().getAttachments().remove(attachment);
            Host.get().pages.removeContentEntity(attachment);
        }
    }
}

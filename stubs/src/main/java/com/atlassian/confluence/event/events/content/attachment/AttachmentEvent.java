// Stand-in for the host: an event about an attachment; its content is what the file is attached to.
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;

public abstract class AttachmentEvent extends ContentEvent {
    private final Attachment attachment;

    public AttachmentEvent(Object source, Attachment attachment) {
        super(source);
        this.attachment = attachment;
    }

    public ContentEntityObject getContent() { return attachment.getContainer(); }
}

// Stand-in for the host: a user's watch on a page or a space.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public class Notification {
    private final User receiver;
    private final ContentEntityObject content;
    private final Space space;

    public Notification(User receiver, ContentEntityObject content, Space space) {
        this.receiver = receiver;
        this.content = content;
        this.space = space;
    }

    /** The watched page or blog post, or null for a space watch. */
    public ContentEntityObject getContent() { return content; }

    public boolean isPageNotification() { return content != null; }

    public String toString() { return receiver.getName() + " watches " + (content != null ? content : space); }
}

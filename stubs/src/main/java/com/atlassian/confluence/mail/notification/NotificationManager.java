// Stand-in for the host: users' watches on pages and spaces, held in memory for one run.
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class NotificationManager {
    private final List<Notification> notifications = new ArrayList<>();

    public Notification addContentNotification(User user, ContentEntityObject content) {
        Notification existing = getNotificationByUserAndContent(user, content);
        if (existing != null) return existing;
        Notification notification = new Notification(user, content, null);
        notifications.add(notification);
        return notification;
    }

    public Notification addSpaceNotification(User user, Space space) {
        Notification notification = notifications.stream().filter(n -> n.isSpaceNotification()
                && n.getReceiver().getName().equals(user.getName()) && n.getSpace() == space).findFirst().orElse(null);
        if (notification == null) {
            notification = new Notification(user, null, space);
            notifications.add(notification);
        }
        return notification;
    }

    public void removeContentNotification(User user, ContentEntityObject content) {
        notifications.remove(getNotificationByUserAndContent(user, content));
    }

    public Notification getNotificationByUserAndContent(User user, ContentEntityObject content) {
        if (user == null) return null;
        return notifications.stream().filter(n -> n.isPageNotification() && n.getReceiver().getName().equals(user.getName())
                && n.getContent().getId() == content.getId()).findFirst().orElse(null);
    }

    public List<Notification> getNotificationsByUser(User user) {
        if (user == null) return new ArrayList<>();
        return notifications.stream().filter(n -> n.getReceiver().getName().equals(user.getName())).collect(Collectors.toList());
    }

    public List<Notification> getNotificationsByContent(ContentEntityObject content) {
        return notifications.stream().filter(n -> n.isPageNotification() && n.getContent().getId() == content.getId())
                .collect(Collectors.toList());
    }
}

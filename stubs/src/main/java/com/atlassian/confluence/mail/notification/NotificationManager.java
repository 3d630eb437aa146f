// Stand-in for the host: users' watches on pages and spaces, as the host keeps them (the console's
// watch command).
package com.atlassian.confluence.mail.notification;

import com.atlassian.confluence.pages.AbstractPage;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.User;
import host.Host;

import java.util.ArrayList;
import java.util.List;

public class NotificationManager {

    public List<Notification> getNotificationsByUser(User user) {
        List<Notification> notifications = new ArrayList<>();
        if (user == null) return notifications;
        PageManager pages = Host.get().pages;
        SpaceManager spaces = Host.get().spaces;
        Host.get().watches.forEach((key, watchers) -> {
            if (!watchers.contains(user.getName())) return;
            String target = key.substring(key.indexOf(':') + 1);
            notifications.add(key.startsWith("page:") ? new Notification(user, pages.getById(Long.parseLong(target)), null)
                    : new Notification(user, null, spaces.getSpace(target)));
        });
        return notifications;
    }

    /** The user's watch on the space, or null. */
    public Notification getNotificationByUserAndSpace(User user, String spaceKey) {
        if (user == null || !Host.get().watchers("space:" + spaceKey).contains(user.getName())) return null;
        return new Notification(user, null, Host.get().spaces.getSpace(spaceKey));
    }

    /** The user's watch on the page itself, or null. */
    public Notification getNotificationByUserAndPage(User user, AbstractPage page) {
        if (user == null || page == null || !Host.get().watchers("page:" + page.getId()).contains(user.getName())) return null;
        return new Notification(user, page, null);
    }

    /** Whether the user watches the page (when given) or its space. */
    public boolean isUserWatchingPageOrSpace(User user, Space space, AbstractPage page) {
        return (page != null && getNotificationByUserAndPage(user, page) != null)
                || (space != null && getNotificationByUserAndSpace(user, space.getKey()) != null);
    }
}

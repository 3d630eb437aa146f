// Stand-in for the host: the base of listeners that mail a space's or a page's watchers. The
// subject and the named template are rendered with Velocity and sent to each watcher who passes
// the permission check, leaving out the user who caused the event.
package com.atlassian.confluence.mail.notification.listeners;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.ConfluenceEvent;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.event.events.types.UserDriven;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import host.Host;

import java.util.Map;
import java.util.function.Predicate;
import java.util.Set;

public abstract class AbstractNotificationsListener implements EventListener {
    protected UserAccessor userAccessor;
    protected PermissionManager permissionManager;

    public void setUserAccessor(UserAccessor userAccessor) { this.userAccessor = userAccessor; }

    public void setPermissionManager(PermissionManager permissionManager) { this.permissionManager = permissionManager; }

    protected abstract Object getContentEntityObject(Map contextMap);

    protected User getUserWhoTriggeredEvent(Event event, ConfluenceEntityObject entity) {
        if (event instanceof UserDriven && ((UserDriven) event).getOriginatingUser() != null) {
            return ((UserDriven) event).getOriginatingUser();
        }
        return entity.getLastModifier();
    }

    protected Predicate<User> makeViewEntityPermissionsCheck(ConfluenceEntityObject entity) {
        PermissionManager permissions = (PermissionManager) ContainerManager.getComponent("permissionManager");
        return user -> permissions.hasPermission(user, Permission.VIEW, entity);
    }

    /** The data of a notification of the event on the content: who caused it, and who may see the content. */
    protected NotificationData getNotificationDataForEvent(ConfluenceEvent event, ContentEntityObject entity) {
        NotificationData data = new NotificationData(getUserWhoTriggeredEvent(event, entity));
        data.setPermissionsCheck(makeViewEntityPermissionsCheck(entity));
        return data;
    }

    protected void sendSpaceNotifications(Space space, NotificationData data) {
        send(Host.get().watchers("space:" + space.getKey()), data);
    }

    protected void sendPageNotifications(AbstractPage page, NotificationData data) {
        send(Host.get().watchers("page:" + page.getId()), data);
    }

    private void send(Set<String> watchers, NotificationData data) {
        String subject = VelocityUtils.getRenderedContent(data.getSubject(), data.getCommonContext());
        String body = VelocityUtils.getRenderedTemplate(data.getTemplateName(), data.getCommonContext());
        for (String name : watchers) {
            User watcher = userAccessor.getUser(name);
            if (watcher == null || watcher.equals(data.getModifier()) || !data.getPermissionsCheck().test(watcher)) continue;
            try {
                Host.get().sendMail(watcher.getEmail(), subject, body);
            } catch (Exception e) {
                host.Console.warn("notification to " + watcher.getEmail() + " not sent: " + e);
            }
        }
    }
}

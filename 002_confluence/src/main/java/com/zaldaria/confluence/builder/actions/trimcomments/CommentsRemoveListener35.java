/*
 * Turns a comments-removal event into a notification for watchers of the affected page and its
 * space. It takes the owning page from the first comment and builds plain text listing each
 * removed comment's medium-format creation date and its creator's display name. That text is
 * wrapped in a new, unsaved Comment and added to the notification context along with the page, the
 * space and the remover. Space notifications are then sent, followed by page notifications.
 */
package com.zaldaria.confluence.builder.actions.trimcomments;

import com.zaldaria.compatibility.CommentsRemoveEvent;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.mail.notification.listeners.AbstractNotificationsListener;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.Event;
import com.atlassian.user.User;

import java.text.DateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommentsRemoveListener35 extends AbstractNotificationsListener {
    /**
     * The single event type this listener handles; getHandledEventClasses returns this array.
     */
    public static final Class[] HANDLED_EVENTS = new Class[]{CommentsRemoveEvent.class};

    /**
     * Falls back to the raw username when no user is found or the user has no full name, so each
     * line always shows some name.
     */
    private String fullName(String username) {
        User user = userAccessor.getUser(username);
        return user != null && user.getFullName() != null ? user.getFullName() : username;
    }

    @Override
    public void handleEvent(Event event) {
        CommentsRemoveEvent commentsEvent = (CommentsRemoveEvent)event;
        List<Comment> comments = commentsEvent.getComments();
        ContentEntityObject owner = null;
        if (comments.size() != 0) {
            // The first comment's owner stands for the whole list.
            Comment firstComment = comments.get(0);
            owner = firstComment.getOwner();
        }
        // An empty list leaves owner null, and a null owner or a non-page owner fails this check,
        // so no notification is sent.
        if (owner instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) owner;
            Space space = page.getSpace();

            NotificationData notificationData = getNotificationDataForEvent(commentsEvent, owner);
            notificationData.addToContext("page", page);
            notificationData.addToContext("space", space);

            User remover = commentsEvent.getOriginatingUser();

            StringBuffer content = new StringBuffer();
            content.append("The following comments were removed:\n");
            Iterator<Comment> iterator = comments.iterator();
            while(iterator.hasNext()) {
                Comment comment = iterator.next();
                content.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(comment.getCreationDate()));
                content.append(" - ");
                content.append(fullName(comment.getCreatorName()));
                content.append("\n");
            }
            // This transient Comment carries only the summary text into the template under the
            // "comment" key, which getContentEntityObject reads back.
            Comment comment = new Comment();
            comment.setContent(content.toString());

            notificationData.addToContext("comment", comment);
            notificationData.setSubject("$space.name > $page.title");
            notificationData.setTemplateName("removecomment-notification.vm");
            notificationData.addToContext("remover", remover);

            sendSpaceNotifications(space, notificationData);
            sendPageNotifications(page, notificationData);

        }
    }

    protected ContentEntityObject getContentEntityObject(Map contextMap) {
        return (ContentEntityObject) contextMap.get("comment");
    }

    @Override
    public Class[] getHandledEventClasses() {
        return HANDLED_EVENTS;
    }
}

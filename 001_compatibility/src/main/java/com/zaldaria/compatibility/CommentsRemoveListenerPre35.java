/*
 * Turns a CommentsRemoveEvent into an email notification for the watchers of the page that owned
 * the comments. handleEvent takes the owner from the first removed comment. It builds one text
 * line per comment with its creation date and its creator's display name, puts that text in a new
 * Comment in the template context, and sends the result to space watchers and page watchers.
 * Nothing is sent when the list is empty or the owner is not a page.
 */
package com.zaldaria.compatibility;

import com.atlassian.confluence.core.ConfluenceEntityObject;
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

public class CommentsRemoveListenerPre35 extends AbstractNotificationsListener {
    public static final Class[] HANDLED_EVENTS = {CommentsRemoveEvent.class};
    /**
     * Falls back to the raw username when no user is found or the user has no full name, so every
     * line still names someone.
     */
    private String fullName(String username) {
        User user = userAccessor.getUser(username);
        if (user != null  && user.getFullName() != null) {
            return user.getFullName();
        } else {
            return username;
        }
    }

    public void handleEvent(Event event) {
        CommentsRemoveEvent e = (CommentsRemoveEvent) event;
        List<Comment> comments = e.getComments();
        // Only the first comment's owner is used, so all comments in the event are treated as
        // belonging to one page. An empty list leaves this null, and instanceof on null is false.
        ContentEntityObject ceo = null;
        if (comments.size() != 0){
            ceo = comments.get(0).getOwner();
        }

        if (ceo instanceof AbstractPage) {
            AbstractPage page = (AbstractPage) ceo;
            Space space = page.getSpace();
            // The view permission check limits recipients to users who can see the page.
            NotificationData notificationData = getNotificationDataForEvent(e, ceo);
            notificationData.addToContext("page", page);
            notificationData.addToContext("space", space);
            User remover = e.getOriginatingUser();

            StringBuffer content = new StringBuffer();
            content.append("The following comments were removed:\n" );
            Iterator<Comment> iterator = comments.iterator();
            while(iterator.hasNext()){
                Comment comment = iterator.next();
                // Formats each date with the default locale's medium style, followed by " - " and
                // the name.
                content.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(comment.getCreationDate()));
                content.append(" - ");
                content.append(fullName(comment.getCreatorName()));
                content.append("\n");
            }
            // This Comment is never saved. It only carries the summary text to the template under
            // the "comment" key.
            Comment comment = new Comment();
            comment.setContent(content.toString());
            notificationData.addToContext("comment", comment);

            // The subject is a Velocity expression filled from the "space" and "page" context
            // entries.
            notificationData.setSubject("$space.name > $page.title");
            notificationData.setTemplateName("removecomment-notification.vm");

            // Set extra context for the velocity renderer
            notificationData.addToContext("remover", remover);

            sendSpaceNotifications(space, notificationData);
            sendPageNotifications(page, notificationData);


    }
}
    private NotificationData getNotificationDataForEvent(Event event, ConfluenceEntityObject entity) {
        User modifier = getUserWhoTriggeredEvent(event, entity);
        NotificationData notificationData = new NotificationData(modifier);
        notificationData.setPermissionsCheck(makeViewEntityPermissionsCheck(entity));
        return notificationData;
    }
    /**
     * Extract the entity object from the context map and return it
     */
    protected ContentEntityObject getContentEntityObject(Map contextMap) {
        // Returns the unsaved summary comment placed in the context by handleEvent.
        return (ContentEntityObject) contextMap.get("comment");
    }



    /**
     * Limits this listener to CommentsRemoveEvent, which makes the cast in handleEvent hold.
     */
    public Class[] getHandledEventClasses() {
        return HANDLED_EVENTS;
    }
}

/*
 * Turns each CommentsRemoveEvent into one notification for the page the removed comments belonged
 * to. The page is taken from the first comment's owner, and the comments are summarised as date
 * and author lines in the content of an unsaved Comment. That comment goes into the template
 * context together with the page, its space and the remover. The same NotificationData is sent
 * through both the space and the page notification paths of AbstractNotificationsListener.
 */
package com.zaldaria.confluence.builder.actions.trimcomments;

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

public class CommentsRemoveListener extends AbstractNotificationsListener {

    /**
     * CommentsRemoveEvent is the only event type this listener registers for.
     */
    public static final Class[] HANDLED_EVENTS = new Class[]{
            CommentsRemoveEvent.class
    };

    private String fullName(String username)
    {
		// Falls back to the raw username when no user is found or the user has no full name.
		User user = userAccessor.getUser(username);
		if ((user!=null) && (user.getFullName()!=null))
			return user.getFullName();
		else
			return username;
    }

    /**
     * Handle a CommentsRemoveEvent
     * @param event the event to handle
     */
    public void handleEvent(Event event)
    {
		CommentsRemoveEvent e = (CommentsRemoveEvent)event;
		List<Comment> comments = e.getComments();
		ContentEntityObject ceo = null;
		// An empty list leaves ceo null, so the instanceof test fails and nothing is sent;
		// otherwise every comment is assumed to share the first one's owner.
		if (comments.size()!=0)
			ceo = comments.get(0).getOwner();

        if (ceo instanceof AbstractPage)
        {
    		AbstractPage page = (AbstractPage)ceo;
    		Space space = page.getSpace();
            User modifier = getUserWhoTriggeredEvent(e, ceo);
            NotificationData notificationData = new NotificationData(modifier);
            // The permission check is built from the page, so delivery depends on who may view
            // that page.
            notificationData.setPermissionsCheck(makeViewEntityPermissionsCheck(page));        
            notificationData.addToContext("page", page);
            notificationData.addToContext("space", space);

            User remover = e.getOriginatingUser();
            
            StringBuffer content = new StringBuffer();
            content.append("The following comments were removed:\n");
            for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext();)
			{
				Comment comment = iterator.next();
				// Each line reads as the comment's creation date in the default locale's medium
				// date style, a dash, then the creator's full name.
				content.append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(comment.getCreationDate()));
				content.append(" - ");
				content.append(fullName(comment.getCreatorName()));
				content.append("\n");
			}
            // This Comment is never saved; it only carries the summary text into the template.
            Comment comment = new Comment();
            comment.setContent(content.toString());

            notificationData.addToContext("comment", comment);
            // The subject is a template expression resolved against the space and page context
            // entries added above.
            notificationData.setSubject("$space.name > $page.title");
            notificationData.setTemplateName("removecomment-notification.vm");

			notificationData.addToContext("remover", remover);

            sendSpaceNotifications(space, notificationData);
            sendPageNotifications(page, notificationData);
        }
    }

    protected ContentEntityObject getContentEntityObject(Map contextMap)
    {
        // Returns the summary comment placed in the context under "comment".
        return (ContentEntityObject) contextMap.get("comment");
    }

    /**
     * Get the list of events this listener handles
     *
     * @return the events this listener handles
     * @see com.atlassian.event.EventListener#getHandledEventClasses
     */
    public Class[] getHandledEventClasses()
    {
        return HANDLED_EVENTS;
    }

}

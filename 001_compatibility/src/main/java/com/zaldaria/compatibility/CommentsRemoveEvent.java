/*
 * Event that carries a list of removed comments together with the user who removed them. Its
 * Removed and UserDriven types let listeners treat it as a removal that a user caused.
 */
package com.zaldaria.compatibility;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.types.Removed;
import com.atlassian.confluence.event.events.types.UserDriven;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.user.User;

import java.util.List;

public class CommentsRemoveEvent extends ConfluenceEvent implements Removed, UserDriven {
    private final User remover;
    private final List<Comment> comments;

    /**
     * The list is kept as passed and not copied, so changes the caller makes later show through
     * getComments.
     */
    public CommentsRemoveEvent(Object src, List<Comment> comments, User remover) {
        super(src);
        this.comments = comments;
        this.remover = remover;
    }

    @Override
    public User getOriginatingUser() {
        // Listeners read the acting user through this UserDriven method.
        return remover;
    }

    public List<Comment> getComments() {
        return comments;
    }
}

// Stand-in for the host: published when a comment is added.
package com.atlassian.confluence.event.events.content.comment;

import com.atlassian.confluence.pages.Comment;

public class CommentCreateEvent extends CommentEvent {
    public CommentCreateEvent(Object source, Comment comment) { super(source, comment); }
}

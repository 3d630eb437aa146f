/*
 * Carries the comments removed in one batch together with the user who removed them, so a listener
 * can send one notification for the whole batch; the list is stored as the reference passed in.
 */
package com.zaldaria.confluence.builder.actions.trimcomments;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.types.Removed;
import com.atlassian.confluence.event.events.types.UserDriven;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.user.User;

import java.util.List;

public class CommentsRemoveEvent extends ConfluenceEvent implements Removed, UserDriven
{
	private final User remover;
	private final List<Comment> comments;

	public CommentsRemoveEvent(Object src, List<Comment> comments, User remover)
	{
		super(src);

		this.comments = comments;
		this.remover = remover;
	}

	public User getOriginatingUser()
	{
		return remover;
	}
	
	public List<Comment> getComments()
	{
		return comments;
	}

}

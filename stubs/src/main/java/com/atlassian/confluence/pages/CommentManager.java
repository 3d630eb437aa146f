// Stand-in for the host: removes comments from the host's content.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import host.Host;

public class CommentManager {
    /** Takes the comment off what it comments on and out of the host. */
    public void removeCommentFromPage(long commentId) {
        ContentEntityObject content = Host.get().pages.getById(commentId);
        if (!(content instanceof Comment)) return;
        Comment comment = (Comment) content;
        if (comment.getOwner() != null) comment.getOwner().removeComment(comment);
        Host.get().pages.removeContentEntity(comment);
    }
}

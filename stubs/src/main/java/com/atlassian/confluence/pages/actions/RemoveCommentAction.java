// Stand-in for the host: the action that removes a comment, named by commentId, from its page.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.security.Permission;

public class RemoveCommentAction extends AbstractPageAction {
    private long commentId;

    public void setCommentId(long commentId) { this.commentId = commentId; }

    public long getCommentId() { return commentId; }

    public Comment getComment() {
        if (getPage() == null) return null;
        return getPage().getComments().stream().filter(c -> c.getId() == commentId).findFirst().orElse(null);
    }

    public String execute() throws Exception {
        Comment comment = getComment();
        if (comment == null) {
            addActionError("There is no comment " + commentId + " on this page.");
            return ERROR;
        }
        boolean own = getAuthenticatedUser() != null && getAuthenticatedUser().getName().equals(comment.getCreatorName());
        if (!own && !permissionManager.hasPermission(getAuthenticatedUser(), Permission.REMOVE, comment)) {
            addActionError("You may not remove this comment.");
            return ERROR;
        }
        getPage().getComments().remove(comment);
        pageManager.removeContentEntity(comment);
        return SUCCESS;
    }
}

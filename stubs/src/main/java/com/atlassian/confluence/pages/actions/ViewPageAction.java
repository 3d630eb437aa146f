// Stand-in for the host: the action that shows a page with its comments and comment form.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.renderer.PageContext;
import host.Host;

public class ViewPageAction extends AbstractPageAction {
    private long replyToComment = -1;
    private boolean editComment;

    public String execute() throws Exception { return getPage() == null ? ERROR : SUCCESS; }

    /** The page's content as the host's renderer shows it. */
    public String getRenderedContent() {
        return getPage() == null ? "" : Host.get().renderer.render(getPage().getBodyAsString(), new PageContext(getPage()));
    }

    /** The comment form shows to users who may comment: those who may edit the page. */
    public boolean isShowCommentArea() { return getAuthenticatedUser() != null && hasAttachFilePermissions(); }

    public boolean isEditComment() { return editComment; }

    public void setEditComment(boolean editComment) { this.editComment = editComment; }

    public long getReplyToComment() { return replyToComment; }

    public void setReplyToComment(long replyToComment) { this.replyToComment = replyToComment; }
}

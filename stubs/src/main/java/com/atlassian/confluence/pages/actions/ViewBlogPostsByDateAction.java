// Stand-in for the host: the screen of a space's blog posts of one day, month or year.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public class ViewBlogPostsByDateAction extends AbstractSpaceAction {
    private String postingDate;

    /** The day shown, as yyyy/MM/dd. */
    public String getPostingDate() { return postingDate; }

    public void setPostingDate(String postingDate) { this.postingDate = postingDate; }
}

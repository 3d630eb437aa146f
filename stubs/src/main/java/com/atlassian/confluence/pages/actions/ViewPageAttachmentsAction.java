// Stand-in for the host: the action that lists a page's attachments.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.Attachment;

import java.util.List;

public class ViewPageAttachmentsAction extends AbstractPageAction {
    public String execute() throws Exception { return getPage() == null ? ERROR : SUCCESS; }

    public List<Attachment> getLatestVersionsOfAttachments() { return getPage().getAttachments(); }
}

// Stand-in for the host: content with a title, a body, versions and comments.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Cloneable {
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();

    public abstract String getType();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getBodyAsString() { return bodyAsString; }

    public void setBodyAsString(String body) { this.bodyAsString = body; }

    public void setContent(String content) { this.bodyAsString = content; }

    /** The start of the body as plain text. */
    public String getExcerpt() {
        String text = bodyAsString == null ? "" : bodyAsString.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() <= 255 ? text : text.substring(0, 255);
    }

    public int getVersion() { return version; }

    public void setVersion(int version) { this.version = version; }

    /** Content not saved yet, or saved once and never changed. */
    public boolean isNew() { return getId() == 0 || version <= 1; }

    public List<Comment> getComments() { return comments; }

    public void addComment(Comment comment) { comments.add(comment); comment.setOwner(this); }

    public List<Attachment> getAttachments() { return attachments; }

    public List<Label> getLabels() { return labels; }

    public String getUrlPath() { return "/pages/viewpage.action?pageId=" + getId(); }

    /** A copy of the content as it is now, sharing its comments, attachments and labels. */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() { return getType() + ": " + title + " v." + version + " (" + getId() + ")"; }
}

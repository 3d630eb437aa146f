// Stand-in for the host: content with a title, a body, versions and comments.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class ContentEntityObject extends ConfluenceEntityObject implements Versioned, Cloneable {
    private String title;
    private String bodyAsString = "";
    private int version = 1;
    private final List<Comment> comments = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<ContentPermission> permissions = new ArrayList<>();

    public abstract String getType();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getBodyAsString() { return bodyAsString; }

    public void setBodyAsString(String body) { this.bodyAsString = body; }

    public void setContent(String content) { this.bodyAsString = content; }

    public String getContent() { return bodyAsString; }

    public String getDisplayTitle() { return getTitle(); }

    /** The start of the body as plain text. */
    public String getExcerpt() {
        String text = bodyAsString == null ? "" : bodyAsString.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() <= 255 ? text : text.substring(0, 255);
    }

    public int getVersion() { return version; }

    public void setVersion(int version) { this.version = version; }

    /** Content not saved yet, or saved once and never changed. */
    public boolean isNew() { return getId() == 0 || version <= 1; }

    /** The host keeps no old versions here: content is always its own latest version. */
    public boolean isLatestVersion() { return true; }

    public Versioned getLatestVersion() { return this; }

    /** The current version of which this is an old one; null, as this is the current one. */
    public ContentEntityObject getOriginalVersion() { return null; }

    public List<Comment> getComments() { return comments; }

    public void addComment(Comment comment) { comments.add(comment); comment.setOwner(this); }

    public void removeComment(Comment comment) { comments.remove(comment); }

    public List<Attachment> getAttachments() { return attachments; }

    public List<Attachment> getLatestVersionsOfAttachments() { return new ArrayList<>(attachments); }

    public void addAttachment(Attachment attachment) { attachments.add(attachment); attachment.setContainer(this); }

    public Attachment getAttachmentNamed(String fileName) {
        return attachments.stream().filter(a -> a.getFileName().equals(fileName)).findFirst().orElse(null);
    }

    public List<Label> getLabels() { return labels; }

    /** The labels the user may see: all but the personal labels of other users. */
    public List<Label> getLabelsForDisplay(User user) {
        return labels.stream().filter(l -> !Namespace.PERSONAL.equals(l.getNamespace())
                || user != null && user.getName().equals(l.getOwner())).collect(Collectors.toList());
    }

    /** The first restriction of that type ("View" or "Edit"), or null if there is none. */
    public ContentPermission getContentPermission(String type) {
        return permissions.stream().filter(p -> type.equals(p.getType())).findFirst().orElse(null);
    }

    /** The restrictions of that type, or null if there are none. */
    public ContentPermissionSet getContentPermissionSet(String type) {
        ContentPermissionSet set = new ContentPermissionSet(type);
        permissions.stream().filter(p -> type.equals(p.getType())).forEach(set::addContentPermission);
        return set.isEmpty() ? null : set;
    }

    public void addPermission(ContentPermission permission) { permissions.add(permission); }

    public PageContext toPageContext() { return new PageContext(this); }

    /** A copy sharing its comments, attachments and labels, kept as the version before a change. */
    public Object clone() throws CloneNotSupportedException { return super.clone(); }

    public String getUrlPath() { return "/pages/viewpage.action?pageId=" + getId(); }

    public String toString() { return getType() + ": " + title + " v." + version + " (" + getId() + ")"; }
}

// Stand-in for the host: a mail kept in a space's mail archive.
package com.atlassian.confluence.mail;

import com.atlassian.confluence.core.SpaceContentEntityObject;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

public class Mail extends SpaceContentEntityObject {
    private String subject;
    private String from;
    private String recipients;
    private Date sentDate;
    private String messageId;
    private String inReplyTo;

    public Mail() { }

    public Mail(String subject, String from, String recipients, Date sentDate, String messageBody, String messageId, String inReplyTo) {
        this.subject = subject;
        this.from = from;
        this.recipients = recipients;
        this.sentDate = sentDate;
        this.messageId = messageId;
        this.inReplyTo = inReplyTo;
        setTitle(subject);
        setBodyAsString(messageBody);
    }

    public String getType() { return "mail"; }

    public String getSubject() { return subject; }

    /** The subject without its "Re:" and "Fwd:" prefixes. */
    public String getCanonicalSubject() {
        return subject == null ? null : subject.replaceAll("^(?i)(\\s*(re|fw|fwd)\\s*:\\s*)+", "").trim();
    }

    public String getDisplayableSubject() { return displayable(subject); }

    public String getDisplayableCanonicalSubject() { return displayable(getCanonicalSubject()); }

    private static String displayable(String subject) { return subject == null || subject.trim().isEmpty() ? "(no subject)" : subject; }

    public String getFrom() { return from; }

    public String getRecipients() { return recipients; }

    public Date getSentDate() { return sentDate; }

    public String getMessageBody() { return getBodyAsString(); }

    public String getMessageId() { return messageId; }

    /** The message id of the mail this one answers, or null. */
    public String getInReplyTo() { return inReplyTo; }

    /** The body without the lines quoted from other mails (those starting with ">"). */
    public String getUnquotedTextForSummary() {
        return Arrays.stream(getBodyAsString().split("\\r?\\n")).filter(l -> !l.trim().startsWith(">"))
                .collect(Collectors.joining("\n")).trim();
    }
}

// Stand-in for the host: a mail to send.
package com.atlassian.mail;

import java.util.LinkedHashMap;
import java.util.Map;

public class Email {
    private final String to;
    private String from;
    private String fromName;
    private String subject;
    private String body;
    /**
     * The MIME type is fixed as text/plain with no setter, unlike the library's Email, which lets
     * it be set.
     */
    private final String mimeType = "text/plain";
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Email(String to) { this.to = to; }

    public String getTo() { return to; }

    public String getFrom() { return from; }

    public void setFrom(String from) { this.from = from; }

    public String getFromName() { return fromName; }

    public void setFromName(String fromName) { this.fromName = fromName; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    public String getMimeType() { return mimeType; }

    public Map<String, String> getHeaders() { return headers; }

    public void addHeader(String name, String value) { headers.put(name, value); }
}

// Stand-in for the host: the mail servers the host knows; the default SMTP server is there when
// the system property mail.smtp.host names one.
package com.atlassian.mail.server;

import com.atlassian.mail.MailException;

import java.util.ArrayList;
import java.util.List;

public class MailServerManager {
    public SMTPMailServer getDefaultSMTPMailServer() {
        return System.getProperty("mail.smtp.host") == null ? null : new SMTPMailServer();
    }

    /** The names of the mail servers: the default SMTP server's, when there is one. */
    public List<String> getServerNames() throws MailException {
        List<String> names = new ArrayList<>();
        if (getDefaultSMTPMailServer() != null) names.add(System.getProperty("mail.smtp.host"));
        return names;
    }
}

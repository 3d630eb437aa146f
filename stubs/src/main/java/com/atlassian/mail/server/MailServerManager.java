// Stand-in for the host: the mail servers the host knows; the default SMTP server is there when
// the system property mail.smtp.host names one.
package com.atlassian.mail.server;

public class MailServerManager {
    public SMTPMailServer getDefaultSMTPMailServer() {
        return System.getProperty("mail.smtp.host") == null ? null : new SMTPMailServer();
    }
}

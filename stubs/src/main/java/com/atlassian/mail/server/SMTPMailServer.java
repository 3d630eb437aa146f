// Stand-in for the host: the SMTP server the host sends through; the stand-in host hands the mail
// to JavaMail (see host.Host#sendMail).
package com.atlassian.mail.server;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import host.Host;

public class SMTPMailServer {
    public void send(Email email) throws MailException {
        try {
            Host.get().sendMail(email.getTo(), email.getFrom(), email.getFromName(), email.getSubject(),
                    email.getBody(), email.getMimeType(), email.getHeaders());
        } catch (Exception e) {
            throw new MailException(e);
        }
    }
}

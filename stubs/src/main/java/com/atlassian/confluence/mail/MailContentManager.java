// Stand-in for the host: the spaces' mail archives, kept with the host's content.
package com.atlassian.confluence.mail;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import host.Host;

import java.util.List;
import java.util.stream.Collectors;

public class MailContentManager {
    /** Adds the mail to the space's archive; it gets an id from the host's content. */
    public void addMail(Space space, Mail mail) {
        mail.setSpace(space);
        Host.get().pages.saveContentEntity(mail, null);
    }

    public Mail getMailById(long id) {
        ContentEntityObject content = Host.get().pages.getById(id);
        return content instanceof Mail ? (Mail) content : null;
    }

    /** The space's archived mails, in the order they were added. */
    public List<Mail> getSpaceMail(Space space) {
        return Host.get().pages.getAll().stream().filter(c -> c instanceof Mail && ((Mail) c).getSpace() == space)
                .map(c -> (Mail) c).collect(Collectors.toList());
    }
}

// Stand-in for the host: a mail that could not be sent.
package com.atlassian.mail;

public class MailException extends Exception {
    public MailException(Throwable cause) { super(cause.getMessage(), cause); }
}

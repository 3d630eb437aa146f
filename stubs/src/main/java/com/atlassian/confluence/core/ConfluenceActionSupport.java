// Stand-in for the host: the base of the host's and the plug-ins' actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.xwork.ActionSupport;
import host.Host;

import java.text.MessageFormat;

public class ConfluenceActionSupport extends ActionSupport {
    public ConfluenceUser getAuthenticatedUser() { return AuthenticatedUserThreadLocal.getUser(); }

    public boolean isPermitted() { return true; }

    public MessageHolder getMessageHolder() { return new MessageHolder(this); }

    /** The text of the key from the host's i18n (the plug-in's bundle); the key itself when it has none. */
    public String getText(String key) {
        Host host = Host.get();
        return host == null ? super.getText(key) : host.i18n.getText(key);
    }

    /** The text of the key with {0}, {1}… replaced by the arguments. */
    public String getText(String key, Object[] args) { return MessageFormat.format(getText(key), args); }
}

// Stand-in for the host: the base of the host's and the plug-ins' actions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.xwork.ActionSupport;

public class ConfluenceActionSupport extends ActionSupport {
    public ConfluenceUser getAuthenticatedUser() { return AuthenticatedUserThreadLocal.getUser(); }

    public boolean isPermitted() { return true; }
}

// Stand-in for the host: the acting user starts watching the space.
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import host.Host;

public class AddSpaceNotificationAction extends AbstractSpaceAction {
    public String execute() throws Exception {
        if (getSpace() == null || getRemoteUser() == null) return ERROR;
        Host.get().watchers("space:" + getSpace().getKey()).add(getRemoteUser().getName());
        return SUCCESS;
    }
}

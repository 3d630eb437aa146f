// Stand-in for the host: the acting user stops watching the space.
package com.atlassian.confluence.mail.notification.actions;

import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import host.Host;

public class RemoveSpaceNotificationAction extends AbstractSpaceAction {
    public String execute() throws Exception {
        if (getSpace() == null || getRemoteUser() == null) return ERROR;
        Host.get().watchers("space:" + getSpace().getKey()).remove(getRemoteUser().getName());
        return SUCCESS;
    }
}

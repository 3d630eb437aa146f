// Stand-in for the host: the base of the host's actions on a user's profile, named by username
// (the acting user's own profile when none is given).
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.PersonalInformation;
import com.atlassian.confluence.user.PersonalInformationManager;
import com.atlassian.user.User;
import host.Host;

public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {
    private String username;

    public String getUsername() {
        if (username == null && getRemoteUser() != null) return getRemoteUser().getName();
        return username;
    }

    public void setUsername(String username) { this.username = username; }

    /** The user whose profile this is. */
    public User getUser() { return getUser(getUsername()); }

    public PersonalInformation getPersonalInformationEntity() {
        return ((PersonalInformationManager) Host.get().container.getBean("personalInformationManager")).getPersonalInformation(getUser());
    }
}

// Stand-in for the host: the screen of a user's profile.
package com.atlassian.confluence.user.actions;

public class ViewUserProfileAction extends AbstractUserProfileAction {
    public String execute() throws Exception { return getUser() == null ? ERROR : SUCCESS; }
}

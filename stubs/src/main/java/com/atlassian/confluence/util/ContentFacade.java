// Stand-in for the host: site content the administrators set, such as the welcome message.
package com.atlassian.confluence.util;

public class ContentFacade {
    private String welcomeMessage;

    /** The site's welcome message, or null if none was set. */
    public String getWelcomeMessage() { return welcomeMessage; }

    public void setWelcomeMessage(String welcomeMessage) { this.welcomeMessage = welcomeMessage; }
}

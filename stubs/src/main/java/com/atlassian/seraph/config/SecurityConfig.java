// Stand-in for the host: the login and logout addresses of the site (under the context path).
package com.atlassian.seraph.config;

public class SecurityConfig {
    public String getLinkLoginURL() { return "/login.action?os_destination=${originalurl}"; }

    public String getLoginURL() { return getLinkLoginURL(); }

    public String getLogoutURL() { return "/logout.action"; }
}

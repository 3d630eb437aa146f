// Stand-in for the host: the web application's settings; the stand-in host serves at the root.
package com.atlassian.confluence.setup;

public class BootstrapManager {
    public String getWebAppContextPath() { return ""; }
}

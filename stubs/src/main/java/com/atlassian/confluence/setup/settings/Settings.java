// Stand-in for the host: the site's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private final String baseUrl = "http://localhost:8090/confluence";

    public String getBaseUrl() { return baseUrl; }
}

// Stand-in for the host: the site's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private String baseUrl = "http://localhost:8090/confluence";
    private String siteTitle = "Confluence";

    public String getBaseUrl() { return baseUrl; }

    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }

    public String getSiteTitle() { return siteTitle; }

    public void setSiteTitle(String siteTitle) { this.siteTitle = siteTitle; }
}

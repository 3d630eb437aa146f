// Stand-in for the host: the site's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    /**
     * The base address is fixed here and has no setter, unlike Confluence, where an administrator
     * sets the base URL and it is saved with the other global settings.
     */
    private final String baseUrl = "http://localhost:8090/confluence";
    private String siteTitle = "Stand-in Host";
    private String siteHomePage;
    private String siteWelcomeMessage = "";
    private String supportRequestEmail = "admin@example.com";
    private String globalDefaultLocale = "en";
    private boolean denyPublicSignup = true;
    private boolean disableLogo;
    private int numberOfBreadcrumbAncestors = 1;

    public Settings() { }

    /** A copy of the settings, changed by the caller and then saved with SettingsManager#updateGlobalSettings. */
    public Settings(Settings other) {
        siteTitle = other.siteTitle;
        siteHomePage = other.siteHomePage;
        siteWelcomeMessage = other.siteWelcomeMessage;
        supportRequestEmail = other.supportRequestEmail;
        globalDefaultLocale = other.globalDefaultLocale;
        denyPublicSignup = other.denyPublicSignup;
        disableLogo = other.disableLogo;
        numberOfBreadcrumbAncestors = other.numberOfBreadcrumbAncestors;
    }

    public String getBaseUrl() { return baseUrl; }

    public String getSiteTitle() { return siteTitle; }

    public void setSiteTitle(String siteTitle) { this.siteTitle = siteTitle; }

    /** The key of the space whose home page is the site's, or null for the dashboard. */
    public String getSiteHomePage() { return siteHomePage; }

    public void setSiteHomePage(String siteHomePage) { this.siteHomePage = siteHomePage; }

    public String getSiteWelcomeMessage() { return siteWelcomeMessage; }

    public void setSiteWelcomeMessage(String siteWelcomeMessage) { this.siteWelcomeMessage = siteWelcomeMessage; }

    public String getSupportRequestEmail() { return supportRequestEmail; }

    public void setSupportRequestEmail(String supportRequestEmail) { this.supportRequestEmail = supportRequestEmail; }

    public String getGlobalDefaultLocale() { return globalDefaultLocale; }

    public void setGlobalDefaultLocale(String globalDefaultLocale) { this.globalDefaultLocale = globalDefaultLocale; }

    public boolean isDenyPublicSignup() { return denyPublicSignup; }

    public void setDenyPublicSignup(boolean denyPublicSignup) { this.denyPublicSignup = denyPublicSignup; }

    public boolean isDisableLogo() { return disableLogo; }

    public void setDisableLogo(boolean disableLogo) { this.disableLogo = disableLogo; }

    public int getNumberOfBreadcrumbAncestors() { return numberOfBreadcrumbAncestors; }

    public void setNumberOfBreadcrumbAncestors(int numberOfBreadcrumbAncestors) { this.numberOfBreadcrumbAncestors = numberOfBreadcrumbAncestors; }
}

// Stand-in for the host: the URLs of the plug-ins' web resources.
package com.atlassian.plugin.webresource;

/**
 * Also the newer API's manager, so the one host bean serves both names.
 */
public class WebResourceManager extends com.atlassian.webresource.api.WebResourceManager {
    public String getStaticPluginResource(String moduleCompleteKey, String resourceName) {
        return "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }

    /** The path (under the context path) the host's own static files are served from. */
    public String getStaticResourcePrefix() { return "/s"; }
}

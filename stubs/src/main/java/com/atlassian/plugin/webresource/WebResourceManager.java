// Stand-in for the host: the URLs of the plug-ins' web resources.
package com.atlassian.plugin.webresource;

public class WebResourceManager {
    public String getStaticPluginResource(String moduleCompleteKey, String resourceName) {
        return "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }
}

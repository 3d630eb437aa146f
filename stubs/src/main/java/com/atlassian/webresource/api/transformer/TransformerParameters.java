// Stand-in for the host: names the plug-in and web resource module a transformer runs for.
package com.atlassian.webresource.api.transformer;

public class TransformerParameters {
    public TransformerParameters(String pluginKey, String moduleKey) {
    }
}

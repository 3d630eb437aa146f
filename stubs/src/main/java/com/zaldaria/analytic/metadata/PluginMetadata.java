// Stand-in for outside code that isn't served: the plug-in's details the analytics library sends.
package com.zaldaria.analytic.metadata;

public class PluginMetadata {
    private final String supportEntitlementNumber;
    private final String version;
    private final String platformVersion;

    public PluginMetadata(String supportEntitlementNumber, String version, String platformVersion) {
        this.supportEntitlementNumber = supportEntitlementNumber;
        this.version = version;
        this.platformVersion = platformVersion;
    }

    /** The licence's support entitlement number; null when there is no licence. */
    public String getSupportEntitlementNumber() { return supportEntitlementNumber; }

    public String getVersion() { return version; }

    /** The host product's version. */
    public String getPlatformVersion() { return platformVersion; }
}

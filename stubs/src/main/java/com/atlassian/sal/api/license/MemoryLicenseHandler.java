// Stand-in for the host: the LicenseHandler the host hands in; the server id is made once per run
// unless one is given.
package com.atlassian.sal.api.license;

import java.util.Locale;
import java.util.UUID;

public class MemoryLicenseHandler implements LicenseHandler {
    private final String serverId;

    public MemoryLicenseHandler() {
        this(newServerId());
    }

    public MemoryLicenseHandler(String serverId) { this.serverId = serverId; }

    public String getServerId() { return serverId; }

    /** Four groups of four hex digits, e.g. "B3A9-10F0-7ED4-22CB". */
    private static String newServerId() {
        String hex = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }
}

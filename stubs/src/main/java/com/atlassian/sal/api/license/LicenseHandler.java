// Stand-in for the host: the host's licence details.
package com.atlassian.sal.api.license;

public interface LicenseHandler {
    String getServerId();
}

// Stand-in for the host: content that has versions.
package com.atlassian.confluence.core;

public interface Versioned {
    boolean isLatestVersion();

    Versioned getLatestVersion();
}

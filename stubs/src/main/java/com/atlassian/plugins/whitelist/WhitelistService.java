// Stand-in for the host: the allowlist's on/off switch.
package com.atlassian.plugins.whitelist;

public interface WhitelistService {

    boolean isWhitelistEnabled();
}

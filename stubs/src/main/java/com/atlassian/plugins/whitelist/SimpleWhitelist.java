// Stand-in for the host: an allowlist held in memory for one run.
package com.atlassian.plugins.whitelist;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Both sides of the host's allowlist in one object. An entry is either a host name, which allows
 * every address on that host, or a URL prefix such as "https://cdn.example.com/fonts/". With the
 * allowlist off, every address is allowed.
 */
public class SimpleWhitelist implements WhitelistService, OutboundWhitelist {

    private boolean enabled;
    private final List<String> allowed = new ArrayList<>();

    @Override
    public boolean isWhitelistEnabled() {
        return enabled;
    }

    public void setWhitelistEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAllowed(List<String> entries) {
        allowed.clear();
        allowed.addAll(entries);
    }

    @Override
    public boolean isAllowed(URI uri) {
        if (!enabled) {
            return true;
        }
        String host = uri.getHost();
        String text = uri.toString();
        for (String entry : allowed) {
            if (entry.contains("/") ? text.startsWith(entry) : entry.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }
}

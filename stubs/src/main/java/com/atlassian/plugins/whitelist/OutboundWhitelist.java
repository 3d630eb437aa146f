// Stand-in for the host: the outbound allowlist.
package com.atlassian.plugins.whitelist;

import java.net.URI;

public interface OutboundWhitelist {

    /**
     * @return whether the host may reach this address
     */
    boolean isAllowed(URI uri);
}

// Stand-in for the host: the web resources the page being built asks for.
package com.atlassian.webresource.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WebResourceManager {
    private final Set<String> required = new LinkedHashSet<>();

    /** Asks for the web resource with that complete module key on the page being built. */
    public synchronized void requireResource(String moduleCompleteKey) { required.add(moduleCompleteKey); }

    /** The keys asked for since the last call, in order; the host includes them and starts afresh. */
    public synchronized List<String> takeRequiredResources() {
        List<String> keys = new ArrayList<>(required);
        required.clear();
        return keys;
    }
}

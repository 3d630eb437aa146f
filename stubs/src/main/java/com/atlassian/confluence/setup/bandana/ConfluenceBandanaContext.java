// Stand-in for the host: the global Bandana scope, or a space's.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

public class ConfluenceBandanaContext implements BandanaContext {
    private final String spaceKey;

    public ConfluenceBandanaContext() { this((String) null); }

    public ConfluenceBandanaContext(String spaceKey) { this.spaceKey = spaceKey; }

    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey);
    }

    public int hashCode() { return Objects.hashCode(spaceKey); }

    public String toString() { return spaceKey == null ? "global" : spaceKey; }
}

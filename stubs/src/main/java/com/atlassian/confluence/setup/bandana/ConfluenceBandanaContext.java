// Stand-in for the host: the global Bandana scope, or a space's.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

import java.util.Objects;

public class ConfluenceBandanaContext implements BandanaContext {
    public static final ConfluenceBandanaContext GLOBAL_CONTEXT = new ConfluenceBandanaContext();

    private final String spaceKey;

    public ConfluenceBandanaContext() { this((String) null); }

    public ConfluenceBandanaContext(String spaceKey) { this.spaceKey = spaceKey; }

    public String getSpaceKey() { return spaceKey; }

    /** A space's scope falls back to the global one. */
    public boolean hasParentContext() { return spaceKey != null; }

    public BandanaContext getParentContext() { return spaceKey == null ? null : GLOBAL_CONTEXT; }

    public boolean equals(Object o) {
        return o instanceof ConfluenceBandanaContext && Objects.equals(spaceKey, ((ConfluenceBandanaContext) o).spaceKey);
    }

    public int hashCode() { return Objects.hashCode(spaceKey); }

    public String toString() { return spaceKey == null ? "global" : spaceKey; }
}

// Stand-in for the host: the scope a Bandana value is kept under, and the wider scope it falls
// back to.
package com.atlassian.bandana;

public interface BandanaContext {
    boolean hasParentContext();

    BandanaContext getParentContext();
}

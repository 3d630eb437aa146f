// Stand-in for the host: the scope a Bandana value is kept under.
package com.atlassian.bandana;

public interface BandanaContext {
}

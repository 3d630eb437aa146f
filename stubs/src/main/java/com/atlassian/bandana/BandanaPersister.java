// Stand-in for the host: stores Bandana values; the host keeps them in memory.
package com.atlassian.bandana;

public interface BandanaPersister {
}

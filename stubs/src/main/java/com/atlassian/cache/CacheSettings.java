// Stand-in for the host: how a cache keeps its entries.
package com.atlassian.cache;

public class CacheSettings {
    private final long expireAfterAccess;

    public CacheSettings(long expireAfterAccessMillis) { this.expireAfterAccess = expireAfterAccessMillis; }

    /** Milliseconds an entry stays after it was last read or written; 0 keeps it for the run. */
    public long getExpireAfterAccess() { return expireAfterAccess; }
}

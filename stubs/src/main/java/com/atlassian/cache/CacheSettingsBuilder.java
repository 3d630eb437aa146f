// Stand-in for the host: builds the settings of a cache.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private long expireAfterAccess;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() { return new CacheSettings(expireAfterAccess); }
}

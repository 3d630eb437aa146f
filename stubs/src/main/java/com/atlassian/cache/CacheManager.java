// Stand-in for the host: hands out named caches.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public Cache getCache(String name) { return caches.computeIfAbsent(name, Cache::new); }
}

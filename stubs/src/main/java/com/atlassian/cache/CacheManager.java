// Stand-in for the host: hands out named caches.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public Cache getCache(String name) { return caches.computeIfAbsent(name, Cache::new); }

    /** The named cache, made with these settings the first time it is asked for; with a loader,
     *  values it does not hold are loaded. */
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return caches.computeIfAbsent(name, n -> loader == null ? new Cache<K, V>(n, settings) : new LoadingCache<>(n, settings, loader));
    }

    private static class LoadingCache<K, V> extends Cache<K, V> {
        private final CacheLoader<K, V> loader;

        LoadingCache(String name, CacheSettings settings, CacheLoader<K, V> loader) {
            super(name, settings);
            this.loader = loader;
        }

        public V get(K key) {
            V value = super.get(key);
            if (value == null) {
                value = loader.load(key);
                if (value != null) put(key, value);
            }
            return value;
        }
    }
}

// Stand-in for the host: a named cache that hands back the same objects for the whole run, or
// until they expire when its settings say so.
package com.atlassian.cache;

import java.util.concurrent.ConcurrentHashMap;

public class Cache<K, V> {
    private final CacheSettings settings;
    private final ConcurrentHashMap<K, V> entries = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<K, Long> lastAccess = new ConcurrentHashMap<>();

    public Cache(String name) { this(name, new CacheSettings(0)); }

    public Cache(String name, CacheSettings settings) {
        this.settings = settings;
    }

    public V get(K key) {
        Long last = lastAccess.get(key);
        long now = System.currentTimeMillis();
        if (last != null && settings.getExpireAfterAccess() > 0 && now - last > settings.getExpireAfterAccess()) remove(key);
        V value = entries.get(key);
        if (value != null) lastAccess.put(key, now);
        return value;
    }

    public void put(K key, V value) {
        entries.put(key, value);
        lastAccess.put(key, System.currentTimeMillis());
    }

    public void remove(K key) {
        entries.remove(key);
        lastAccess.remove(key);
    }

    public void removeAll() {
        entries.clear();
        lastAccess.clear();
    }
}

// Stand-in for the host: gives a cache the value of a key it does not hold.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}

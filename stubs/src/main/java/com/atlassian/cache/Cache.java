// Stand-in for the host: a named cache that hands back the same objects for the whole run.
package com.atlassian.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class Cache {
    private final String name;
    private final ConcurrentHashMap<Object, Object> entries = new ConcurrentHashMap<>();

    public Cache(String name) { this.name = name; }

    public String getName() { return name; }

    public Object get(Object key) { return entries.get(key); }

    public void put(Object key, Object value) { entries.put(key, value); }

    public void remove(Object key) { entries.remove(key); }

    public void removeAll() { entries.clear(); }

    public Collection getKeys() { return new ArrayList<>(entries.keySet()); }
}

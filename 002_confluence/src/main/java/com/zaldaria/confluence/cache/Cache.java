/*
 * Wraps an arbitrary cache object and forwards put, get and removeAll to it by reflection, so it
 * works with any object that has public methods of those names and signatures. Each public method
 * goes through reflectMethod, which resolves the Method on first use, keeps it in a map, and
 * invokes it on the wrapped object. Failures are logged rather than thrown, and the call then
 * returns null.
 */
package com.zaldaria.confluence.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class Cache {

    private static final Logger log = Logger.getLogger(Cache.class);

    /**
     * When null, every call does nothing and get returns null.
     */
    private Object cache;

    public Cache(Object cache) {
        this.cache = cache;
    }

    /**
     * Keyed by method name only; the parameter types matter just for the first lookup of each
     * name.
     */
    private HashMap methods = new HashMap();

    private Object reflectMethod(String method, Class[] params, Object[] args) {
        Object value = null;
        if (cache != null) {
            Method m = (Method) methods.get(method);
            if (m == null) {
                try {                    
                    // getMethod finds only public methods, inherited ones included, with these
                    // exact parameter types, e.g. put(Object, Object).
                    m = cache.getClass().getMethod(method, params);
                    // Only successful lookups are stored, so a missing method is looked up and
                    // logged again on every call.
                    methods.put(method, m);
                }
                catch (NoSuchMethodException e) {
                    log.error("Unable to locate " + method + " method - " + e.getMessage());
                }
            }
            if (m != null) {
                try {
                    value = m.invoke(cache, args);
                }
                catch (IllegalAccessException e) {
                    log.error("Unable to access " + method + " method - " + e.getMessage());
                }
                catch (InvocationTargetException e) {
                    // Exceptions thrown by the cache method itself arrive wrapped; the cause's
                    // message is logged and null is returned.
                    log.error("Unable to invoke " + method + " method - " + e.getCause().getMessage());
                }
            }            
        }
        return value;
    }

    public void put(String key, Object value) {
        reflectMethod("put", new Class[]{Object.class, Object.class}, new Object[]{key, value});
    }

    public Object get(String key) {
        return reflectMethod("get", new Class[]{Object.class}, new Object[]{key});
    }

    public void removeAll() {
        reflectMethod("removeAll", new Class[]{}, new Object[] {});
    }

}

/*
 * Provides one shared instance that hands out Cache wrappers by name, taking the underlying cache
 * objects from the "cacheManager" container component by reflectively calling its
 * getCache(String). The components and the Method are resolved lazily on first use and kept in
 * fields. Wrappers are memoized in a map, so repeated requests for a name return the same Cache.
 * getCache is synchronized, and getInstance uses double-checked locking on a volatile field,
 * autowiring the new instance before publishing it.
 */
package com.zaldaria.confluence.cache;

import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * CacheManager that looks up caches by reflectively calling getCache(String) on the
 * container's cache manager component.
 */
public class CacheManager {

    private static final Logger log = Logger.getLogger(CacheManager.class);
    
    private Object cacheFactory;
    private Object cacheManager;

    /**
     * Filled by whichever of the two lookup helpers runs first; after that both return this same
     * Method.
     */
    private Method getCache;

    /**
     * Maps cache name to its Cache wrapper; written only inside the synchronized getCache.
     */
    private HashMap caches = new HashMap();

    /**
     * Volatile so threads reading it without the lock see the instance only once autowiring is
     * complete.
     */
    private static volatile CacheManager manager;

    private Object getCacheManager() {
        if (cacheManager == null) {
            // Looked up again on each call until the container returns a non-null component.
            cacheManager = ContainerManager.getComponent("cacheManager");            
        }
        return cacheManager;
    }

    private Object getCacheFactory() {
        if (cacheFactory == null) {
            cacheFactory = ContainerManager.getComponent("cacheFactory");            
        }
        return cacheFactory;
    }

    private Method getManagerGetCache() {
        if (getCache == null) {
            Class[] params = {String.class};
            try {
                getCache = getCacheManager().getClass().getMethod("getCache", params);
            }
            catch (NoSuchMethodException e) {
                log.error("unable to locate getCache method - " + e.getMessage());
            }
        }
        return getCache;
    }
    
    private Method getFactoryGetCache() {
        if (getCache == null) {
            Class[] params = {String.class};
            try {
                getCache = getCacheFactory().getClass().getMethod("getCache", params);
            }
            catch (NoSuchMethodException e) {
                log.error("unable to locate getCache method - " + e.getMessage());
            }
        }
        return getCache;
    }

    /**
     * Selects the manager-based lookup; getCache invokes the result on getCacheManager(), so the
     * two must refer to the same object.
     */
    private Method getGetCache() {
        return getManagerGetCache();
    }

    public synchronized Cache getCache(String key) {
        // If the Method cannot be found nothing is stored, null is returned, and the lookup is
        // tried again on the next call.
        if (!caches.containsKey(key) && getGetCache() != null) {
            try {
                // The key is passed as the single String argument, e.g. getCache("users") calls
                // getCache("users") on the component; a null result is still wrapped, giving a
                // Cache whose calls do nothing.
                Object c = getGetCache().invoke(getCacheManager(), key);
                Cache cache = new Cache(c);
                caches.put(key, cache);
            }
            catch (IllegalAccessException e) {
                log.error("unable to access getCache method - " + e.getMessage());
            }
            catch (InvocationTargetException e) {
                log.error("unable to invoke getCache method - " + e.getCause().getMessage());
            }
        }
        // Null when the reflective call failed, since no entry was stored for the key.
        return (Cache) caches.get(key);
    }


    public static CacheManager getInstance() {
        if (manager == null) {
            synchronized (CacheManager.class) {
                if (manager == null) {
                    // Autowiring a local before assigning the field means other threads never see
                    // a partly set-up instance.
                    CacheManager created = new CacheManager();
                    ContainerManager.autowireComponent(created);
                    manager = created;
                }
            }
        }
        return manager;
    }
}

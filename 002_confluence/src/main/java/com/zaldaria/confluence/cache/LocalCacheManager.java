package com.zaldaria.confluence.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Core class for the quick clustered cache
 */
public abstract class LocalCacheManager
{
    /** logger */
    private static final Logger log = Logger.getLogger(LocalCacheManager.class);

    /** key used in syncCache to manage which nodes have loaded clustered caches */
    private static final String SYNC_CACHE = "zaldaria.cache.syncCache";

    private ClusterManager clusterManager;

    private CacheManager cacheManager;

    /**
     * Local cache of individual nodes information. Needed since for cluster caches we will not be able to read the local caches from other nodes.
     */
    private volatile Map localCaches = Collections.synchronizedMap(new HashMap());

    public void setClusterManager(ClusterManager clusterManager)
    {
        this.clusterManager = clusterManager;
    }

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public CacheManager getCacheManager()
    {
        if (cacheManager == null)
        {
            // Look up from the container
            this.cacheManager = (CacheManager) ContainerManager.getComponent("cacheManager");
        }
        return cacheManager;
    }

    public ClusterManager getClusterManager()
    {
        if (clusterManager == null)
        {
            // Look up from the container
            this.clusterManager = (ClusterManager) ContainerManager.getComponent("clusterManager");
        }
        return clusterManager;
    }

    protected String getSyncCacheKey()
    {
        return SYNC_CACHE;
    }

    /**
     * Clears all cached data
     */
    public void clearCaches()
    {
        log.info("Clearing caches");

        // Clear our cache
        localCaches = Collections.synchronizedMap(new HashMap());

        // Clear synchronisation cache
        Cache syncCache = getCacheManager().getCache(getSyncCacheKey());
        if (syncCache == null)
        {
            log.error("No SYNC cache found - clustering NOT OPERATIONAL!!!");
        }
        else
        {
            // Erase all - all nodes will update local caches - eventually
            syncCache.removeAll();
        }
    }

    /**
     * Called if no cache is found - you are expected to return the default cache.
     * 
     * @param cacheName The name of the cache being loaded
     * @return The default cache
     */
    protected abstract Object getDefaultCache(final String cacheName);

    /**
     * Get the nodes that have loaded the named cache
     * 
     * @param syncCache the synchronisation cache
     * @param cacheName the name of the cache
     * @return map of node keys to flags
     */
    private Map getNodes(Cache syncCache, String cacheName)
    {
        Map nodes;
        Object o = syncCache.get(cacheName);
        if (o instanceof Map)
        {
            nodes = (Map) o;
        }
        else
        {
            nodes = new ConcurrentHashMap();
        }
        return nodes;
    }

    /**
     * Gets a cache with the specified key
     * 
     * @param cacheName the name of the cache
     * @return the cache
     */
    protected Object getCache(String cacheName)
    {
        String node = "unclustered";
        Object localCache = null;

        Cache syncCache = getCacheManager().getCache(getSyncCacheKey());
        if (syncCache == null)
        {
            log.error("No SYNC cache found - clustering NOT OPERATIONAL!!!");
        }
        else
        {

            if (getClusterManager() != null && getClusterManager().isClustered())
            {
                if (getClusterManager().getThisNodeInformation() != null)
                {
                    node = String.valueOf(getClusterManager().getThisNodeInformation().hashCode());
                    if (getNodes(syncCache, cacheName).containsKey(node))
                    {
                        // Have our local cache
                        localCache = localCaches.get(cacheName);
                    }
                }
            }
            else
            {
                // Have our local cache
                localCache = localCaches.get(cacheName);
            }
        }

        if (localCache == null)
        {
            // Load data from default handler
            localCache = getDefaultCache(cacheName);
            // Put on local cache
            localCaches.put(cacheName, localCache);
            if (syncCache != null)
            {
                // Note that we now have a cache
                Map nodes = getNodes(syncCache, cacheName);
                nodes.put(node, Boolean.TRUE);
                // Write to our cache
                syncCache.put(cacheName, nodes);
            }
        }

        return localCache;
    }
}

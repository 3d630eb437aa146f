package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.cache.LocalCacheManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Layout manager CSS cache
 * 
 */
public class CssCacheManager extends LocalCacheManager {

	// key used when caching global css, IE no spacekey
	private static final String GLOBAL = "GLOBAL";

	@Override
	protected String getSyncCacheKey() {
		return "zaldaria.cache.syncCache.css";
	}

	// cache key used to store CSS files
	private static final String CACHE_KEY = "zaldaria.builder.css.cache";

	private static final String SYNC_CACHE = "zaldaria.cache.syncCache.css";

	@Override
	protected Object getDefaultCache(String key) {
		// A ConcurrentHashMap lets concurrent requests read and fill the cache without extra
		// locking. It throws NullPointerException on a null value, so callers must never cache
		// null.
		return new ConcurrentHashMap();
	}

	/**
	 * Returns a unique cache key by combining spacekey, layout id and resource name
	 * 
	 * @param spacekey
	 * @param layoutId
	 * @param resource
	 */
	private String getCacheKey(String spacekey, String layoutId, String resource) {

		// Example: spacekey "ds", layoutId "main" and resource "customcss" give
		// "ds-main-customcss". A null layoutId is appended as "null".
		StringBuffer key = new StringBuffer();
		key.append(spacekey);
		key.append("-");
		key.append(layoutId);
		key.append("-");
		key.append(resource);
		return key.toString();
	}

	/**
	 * Cache a css fragment
	 * 
	 * @param spacekey
	 * @param layoutId
	 * @param resource
	 * @param value
	 */
	public void cache(String spacekey, String layoutId, String resource, String value) {
		Map cache = (Map) getCache(CACHE_KEY);
		// A null spacekey is stored under GLOBAL, so site-wide CSS has its own entries.
		if (spacekey == null) {
			spacekey = GLOBAL;
		}
		String key = getCacheKey(spacekey, layoutId, resource);
		cache.put(key, value);
	}

	/**
	 * Return a css fragment from cache, null if none available
	 * 
	 * @param spacekey
	 * @param layoutId
	 * @param resource
	 */
	public String retrieve(String spacekey, String layoutId, String resource) {
		Map cache = (Map) getCache(CACHE_KEY);
		if (spacekey == null) {
			spacekey = GLOBAL;
		}
		String key = getCacheKey(spacekey, layoutId, resource);
		return (String) cache.get(key);
	}

	private CssCacheManager() {
	}

	private static volatile CssCacheManager manager;

	public static CssCacheManager getInstance() {
		if (manager == null) {
			synchronized (CssCacheManager.class) {
				if (manager == null) {
					CssCacheManager instance = new CssCacheManager();
					// The private constructor means the container never builds this, so its
					// dependencies are injected here once, on first use.
					ContainerManager.autowireComponent(instance);
					manager = instance;
				}
			}
		}
		return manager;
	}
}

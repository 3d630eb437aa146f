/*
 * Caches text values in one shared map, stored through LocalCacheManager under a fixed cache key.
 * getInstance lazily creates and autowires the single instance. cache and retrieve fetch that same
 * map and build the same combined key, so a value stored for a layout and resource pair is
 * returned for that pair until it is replaced. When no map exists yet, getDefaultCache supplies a
 * ConcurrentHashMap.
 */
package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.cache.LocalCacheManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache text resources, keyed by layout id and resource name
 * 
 *
 */
public class TextResourceCacheManager extends LocalCacheManager {
	private final static String SYNC_CACHE = "zaldaria.cache.syncCache.textresources";
	private final static String CACHE_KEY = "zaldaria.builder.textresources.cache";

	private static volatile TextResourceCacheManager manager;
	
	@Override
	protected String getSyncCacheKey() {
		return SYNC_CACHE;
	}

	@Override
	protected Object getDefaultCache(String cache_key) {
		return new ConcurrentHashMap();
	}
	
	/**
	 * Joins the two parts with a hyphen, so layout "main" and resource "site.css" give
	 * "main-site.css".
	 */
	private String getCacheKey( String layoutId, String resource ) {
		StringBuffer key = new StringBuffer();
		key.append(layoutId);
		key.append("-");
		key.append(resource);
		return key.toString();		
	}
	
	public void cache( String layoutId, String resource, String value ) {
		Map cache = (Map)getCache(CACHE_KEY);
		cache.put( getCacheKey(layoutId, resource), value );
	}
	
	public String retrieve( String layoutId, String resource ) {
		Map cache = (Map)getCache(CACHE_KEY);
		String key = getCacheKey(layoutId, resource);
		return (String)cache.get( key );
	}
	

	/**
	 * Only allow instantiation through the getInstance() method
	 */
	private TextResourceCacheManager() {
	}
	
	/**
	 * Create an instance of TextResourceCacheManager and autowire it
	 * 
	 * @return TextResourceCacheManager
	 */
	public static TextResourceCacheManager getInstance() {
		// The second null check inside the lock stops two threads from both creating and
		// autowiring an instance, and the volatile field is set only after autowiring has
		// finished.
		if (manager == null) {
			synchronized (CssCacheManager.class) {
				if (manager == null) {
					TextResourceCacheManager instance = new TextResourceCacheManager();
					ContainerManager.autowireComponent(instance);
					manager = instance;
				}
			}
		}
		
		return manager;
	}	
}

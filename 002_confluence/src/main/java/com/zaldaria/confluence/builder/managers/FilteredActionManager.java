/*
 * Keeps, per space, a list of regular expressions for action names to block and the text to answer
 * with, stored as XStream XML in Bandana under each space's context and under @GLOBAL@ for
 * site-wide values. Reads go through two ConcurrentHashMap caches from LocalCacheManager keyed by
 * space key, and fall back from a space to the global entry; the response falls back further to a
 * localised default. Writes need space administrator rights for an existing space or Confluence
 * administrator rights otherwise, run through the transaction template, then clear the caches.
 * isValidAction rejects a name that any effective filter matches.
 */
package com.zaldaria.confluence.builder.managers;

import com.zaldaria.confluence.builder.BestGuessReflectionConverter;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderTransaction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.cache.LocalCacheManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.core.JVM;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FilteredActionManager extends LocalCacheManager {
	private static final Logger log = Logger.getLogger(FilteredActionManager.class);

	private static final String ACTION_FILTERS = "com.zaldaria.confluence.themes.builder.actionFilters.filters";
	private static final String FILTER_RESPONSE = "com.zaldaria.confluence.themes.builder.actionFilters.response";
	/**
	 * Used as the space key for site-wide settings, both as the Bandana context and as the cache
	 * key.
	 */
	private static final String GLOBAL = "@GLOBAL@";

	private TransactionTemplate transactionTemplate;
	private BandanaManager bandanaManager;
	private SpaceManager spaceManager;
	private XStream xStream = new XStream();
	private BuilderPermissionManager builderPermissionManager;
	
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}

	/**
	 * Looked up from the Spring container when no BandanaManager was injected.
	 */
	private BandanaManager getBandanaManager() {
		if (bandanaManager == null) {
			bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
		}
		return bandanaManager;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
		this.transactionTemplate = transactionTemplate;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
	
	@Override
	protected String getSyncCacheKey() {
		return SYNC_CACHE;
	}
	
	@Override
	protected Object getDefaultCache(String cache_key) {
		// Both caches get this map type; generics are erased at runtime, so the response cache can
		// hold String values under the cast in getFilterResponse.
		return new ConcurrentHashMap<String, List<String>>();
	}

	
	private User getRemoteUser() {
		return AuthenticatedUserThreadLocal.getUser();
	}
	

	/**
	 * Returns null when nothing is stored, the stored value isn't a String, the XML fails to
	 * convert (logged), or the decoded object isn't a String.
	 */
	private String loadString(String spacekey, String key) {
		Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(spacekey), key);

		log.debug("Loading string data from space: " + spacekey + " key: " + key + " user: " + getRemoteUser());

		String string = null;

		if (data instanceof String) {
			Object deserialisedData = null;
			try {
				deserialisedData = xStream.fromXML((String) data);
			} catch (ConversionException e) {
				log.error("Failed to deserialise treeMap: " + key);
			}

			if (deserialisedData instanceof String) {
				string = (String) deserialisedData;
			}

		}

		return string;
	}

	private void writeString(String spacekey, String key, String data) {
		log.debug("Writing string data to space: " + spacekey + " key: " + key + " user: " + getRemoteUser());

		transactionTemplate.execute(new BuilderTransaction(spacekey, key, data, getBandanaManager(), xStream));
	}

	// NOT IN FILTER CACHE
	private List<String> loadList(String spacekey, String key) {
		// Same decoding path as loadString, but the result must be a List.
		Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(spacekey), key);

		log.debug("Loading list data from space: " + spacekey + " key: " + key + " user: " + getRemoteUser());

		List list = null;

		if (data instanceof String) {
			Object deserialisedData = null;
			try {
				deserialisedData = xStream.fromXML((String) data);
			} catch (ConversionException e) {
				log.error("Failed to deserialise treeMap: " + key);
			}

			if (deserialisedData instanceof List<?>) {
				list = (List<String>) deserialisedData;
			}

		}

		return list;
	}

	private void writeList(String spacekey, String key, List<String> data) {
		log.debug("Writing list data to space: " + spacekey + " key: " + key + " user: " + getRemoteUser());

		transactionTemplate.execute(new BuilderTransaction(spacekey, key, data, getBandanaManager(), xStream));
	}

	/**
	 * A null action name, or no list for the space or GLOBAL, means the action is allowed.
	 */
	public boolean isValidAction(String spacekey, String actionName) {
		if (actionName != null) {
			List<String> filters = getActionFilters(spacekey);
			if (filters != null) {
				for (String actionFilter : filters) {
					// String.matches needs the whole name to match: filter "edit.*" blocks
					// "editpage", but filter "edit" does not.
					if (actionName.matches(actionFilter)) {
						return false;
					}
				}
			} else {
				// Reached only when neither the space nor GLOBAL has a list; the retry looks up
				// GLOBAL again and, with a null key, ends at true.
				if (spacekey != null)
					return isValidAction(null, actionName);
			}
		}
		return true;
	}

	/**
	 * Splitting on a comma plus any spaces gives "actionfilters", "dosetfilters", "viewpage",
	 * ".*", "" and "dashboard", so blank filters are dropped too; contains is exact and
	 * case-sensitive.
	 */
	private static List STUPID_FILTERS = Arrays.asList("actionfilters, dosetfilters, viewpage, .*, ,dashboard".split(", *"));
	public boolean setActionFilters(String spacekey, List<String> filters) {
		// Stop us saving stupid filters
		if (filters != null && filters.size() != 0) {
			List nonStupidFilters = new ArrayList<String>();
			for (String filter : filters) {
				if (!STUPID_FILTERS.contains(filter))
					nonStupidFilters.add(filter);
			}
			filters = nonStupidFilters;
		}
		// A key naming no space takes the global branch and writes under GLOBAL, not under the
		// given key.
		Space space = spaceManager.getSpace(spacekey);
		if (space != null) {
			if (builderPermissionManager.isSpaceAdministrator(getRemoteUser(), space)) {
				writeList(spacekey, ACTION_FILTERS, filters);
				// getActionFilters serves any cached key without rereading Bandana, so cached
				// entries must go after a write.
				clearCaches();
				return true;
			}
		} else {
			if (builderPermissionManager.isConfluenceAdministrator(getRemoteUser())) {
				writeList(GLOBAL, ACTION_FILTERS, filters);
				clearCaches();
				return true;
			}
		}
		// Nothing is written when the user lacks the needed administrator rights.
		return false;
	}

	/**
	 * A null list is not cached, so a space with none rereads Bandana on each call before the
	 * GLOBAL fallback; with no GLOBAL list either, the result is null.
	 */
	public List<String> getActionFilters(String spacekey) {
		ConcurrentHashMap<String, List<String>> cache = (ConcurrentHashMap<String, List<String>>) getCache(FILTER_CACHE_KEY);
		List<String> filters = null;

		if (spacekey == null) {
			spacekey = GLOBAL;
		}

		if (cache.containsKey(spacekey)) {
			filters = cache.get(spacekey);
		} else {
			filters = loadList(spacekey, ACTION_FILTERS);

			if (filters != null) {
				cache.put(spacekey, filters);
			}
		}

		// The recursion ends after one step because the second call uses GLOBAL.
		if (filters == null && !GLOBAL.equals(spacekey))
			return getActionFilters(null);

		return filters;
	}

	public boolean setFilterResponse(String spacekey, String response) {
		// Compared case-insensitively with the effective response, which may be inherited, so a
		// value equal to it apart from case writes nothing and returns false.
		if (!getFilterResponse(spacekey).equalsIgnoreCase(response)) {
			Space space = spaceManager.getSpace(spacekey);
			if (space != null) {
				if (builderPermissionManager.isSpaceAdministrator(getRemoteUser(), space)) {
					writeString(spacekey, FILTER_RESPONSE, response);
					clearCaches();
					return true;
				}
			} else {
				if (builderPermissionManager.isConfluenceAdministrator(getRemoteUser())) {
					writeString(GLOBAL, FILTER_RESPONSE, response);
					clearCaches();
					return true;
				}
			}
		}
		return false;
	}

	public String getFilterResponse(String spacekey) {
		ConcurrentHashMap<String, String> cache = (ConcurrentHashMap<String, String>) getCache(RESPONSE_CACHE_KEY);

		String response = null;

		if (spacekey == null) {
			spacekey = GLOBAL;
		}

		if (cache.containsKey(spacekey)) {
			response = cache.get(spacekey);
		} else {
			response = loadString(spacekey, FILTER_RESPONSE);
			if (response != null) {
				cache.put(spacekey, response);
			}
		}

		// An empty stored string is cached but treated as unset: a space storing "" falls to
		// GLOBAL, and an empty GLOBAL falls to the default message text.
		if (response == null || response.length() == 0) {
			if (!GLOBAL.equalsIgnoreCase(spacekey))
				return getFilterResponse(GLOBAL);
			return BuilderUtils.getText("zaldaria.builder.filteredActions.response.default");
		}

		return response;
	}

	public FilteredActionManager() {
		// XStream resolves stored classes through this class's loader.
		xStream.setClassLoader(this.getClass().getClassLoader());

		// Priority -19 sits just above XStream's PRIORITY_VERY_LOW of -20, so this converter is
		// tried before converters at that level.
		xStream.registerConverter(new BestGuessReflectionConverter(xStream.getClassMapper(), new JVM().bestReflectionProvider()), -19);

	}

	

	/**
	 * Returned by getSyncCacheKey.
	 */
	private static final String SYNC_CACHE = "zaldaria.cache.syncCache.actionFilters";

	/**
	 * Names the two caches: one of filter lists and one of response texts, each keyed by space key
	 * or GLOBAL.
	 */
	private static final String FILTER_CACHE_KEY = "zaldaria.builder.actionFilters.cache.filter";
	private static final String RESPONSE_CACHE_KEY = "zaldaria.builder.actionFilters.cache.response";
}

package com.zaldaria.confluence.builder.managers;

import com.zaldaria.confluence.builder.resources.CssCacheManager;
import com.zaldaria.confluence.cache.LocalCacheManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.module.propertyset.PropertyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

/**
 * Keeps a parent-child space hierarchy in text properties on each space's description. The derived
 * hierarchy is cached, and there is one autowired instance obtained through getInstance.
 */
public class MetadataManager extends LocalCacheManager {
	private static final Logger log = Logger.getLogger(MetadataManager.class.getName());
	private static final String PARENT_SPACE_METADATA_NAME = "metadata.Parent";
	private static final String SPACE_POSITION_METADATA_NAME = "metadata.childPosition";
	public static final String GLOBAL = "@GLOBAL@";
	public static final String PERSONAL = "@PERSONAL@";

	private ContentPropertyManager contentPropertyManager;
	private SpaceManager spaceManager;

	public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
		this.contentPropertyManager = contentPropertyManager;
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
		return new ConcurrentHashMap<String, List<String>>();
	}

	/**
	 * Orders space keys by their stored position compared as numbers, so "2" sorts before "10". A
	 * missing position becomes "" and sorts first. If either space is unknown, the two keys
	 * compare as equal.
	 */
	private class SpacePositionComparator implements Comparator {
		private ContentPropertyManager contentPropertyManager;
		private SpaceManager spaceManager;

		private SpacePositionComparator(ContentPropertyManager contentPropertyManager, SpaceManager spaceManager) {
			this.contentPropertyManager = contentPropertyManager;
			this.spaceManager = spaceManager;
		}

		public int compare(Object spacekey1, Object spacekey2) {
			String key1 = (String) spacekey1;
			String key2 = (String) spacekey2;
			int result = 0;
			Space space1 = spaceManager.getSpace(key1);
			Space space2 = spaceManager.getSpace(key2);

			if (space1 != null && space2 != null) {
				String pos1 = contentPropertyManager.getTextProperty(space1.getDescription(), SPACE_POSITION_METADATA_NAME);
				String pos2 = contentPropertyManager.getTextProperty(space2.getDescription(), SPACE_POSITION_METADATA_NAME);

				if (pos1 == null) {
					pos1 = "";
				}
				if (pos2 == null) {
					pos2 = "";
				}

				result = Integer.valueOf(toPosition(pos1)).compareTo(Integer.valueOf(toPosition(pos2)));
			}

			return result;
		}

		private int toPosition(String pos) {
			try {
				return Integer.parseInt(pos);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

	}

	/**
	 * Retrieves the parent-child space hierarchy
	 * 
	 * The map that is returned contains two types of entries: Spacekey (String): List<ChildSpace> (List<String>) GLOBAL or PERSONAL: List<TopLevelSpace>
	 */
	public Map<String, List<String>> getSpaceHierarchy() {
		Map<String, List<String>> hierarchy = (Map<String, List<String>>) getCache(CACHE_KEY);

		// An empty cache triggers a rebuild. With no spaces at all, the map stays empty and is
		// rebuilt on every call.
		synchronized (hierarchy) {
		if (hierarchy.size() == 0) {

			List spaces = spaceManager.getAllSpaces();

			for (Iterator iterator = spaces.iterator(); iterator.hasNext();) {
				Space space = (Space) iterator.next();

				String parent = getParentSpacekey(space);

				// A missing or empty parent files the space under the PERSONAL or GLOBAL top-level
				// list. A stored parent key is used as is, even if no such space exists.
				if (parent == null || parent.length() == 0) {
					parent = (space.isPersonal() ? PERSONAL : GLOBAL);
				}

				List<String> children = hierarchy.get(parent);

				if (children == null) {
					children = new ArrayList<String>();
					hierarchy.put(parent, children);
				}

				children.add(space.getKey());
			}

			Comparator comparator = new SpacePositionComparator(contentPropertyManager, spaceManager);
			for (Iterator<List<String>> iterator = hierarchy.values().iterator(); iterator.hasNext();) {
				List<String> spacekeys = iterator.next();
				// Sorting happens in place on the cached lists, and callers receive those same
				// list objects.
				Collections.sort(spacekeys, comparator);
			}

		}
		}

		return hierarchy;
	}

	/**
	 * Checks whether or not proposedParent is a valid parent for space (i.e. not downstream of space)
	 * 
	 * @param space
	 * @param proposedParent
	 */
	public boolean isValidParentSpace(Space space, String proposedParent) {
		// Starts at proposedParent itself, so a space can't be its own parent, and follows parent
		// links until none remains or the space's own key is met (compared case-insensitively).
		boolean valid = true;

		Space parent = spaceManager.getSpace(proposedParent);
		Set<String> seen = new HashSet<String>();

		while (parent != null && valid && seen.add(parent.getKey())) {
			valid = !(parent.getKey().equalsIgnoreCase(space.getKey()));

			parent = getParentSpace(parent);
		}

		return valid;
	}

	public void setParentSpaceKey(Space space, String spacekey) {
		if (isValidParentSpace(space, spacekey)) {
			try {
				contentPropertyManager.setTextProperty(space.getDescription(), PARENT_SPACE_METADATA_NAME, spacekey);
			} catch (PropertyException e) {
				log.error("Problem setting parent space: " + e.getMessage());
			}

			// Both caches are cleared even when writing the property failed.
			clearCaches();
			CssCacheManager.getInstance().clearCaches();
		} else {
			log.error("Invalid parent space: " + spacekey);
		}
	}

	public String getParentSpacekey(Space space) {

		try {
			return contentPropertyManager.getTextProperty(space.getDescription(), PARENT_SPACE_METADATA_NAME);
		} catch (PropertyException e) {
			log.error("Problem retrieving parent space: " + e.getMessage());
		}

		return null;

	}

	/**
	 * siblings is a copy of the cached list, and the reordered copy replaces it in the cached hierarchy. A
	 * space without siblings, or one whose siblings don't hold relativeTo, returns false.
	 * Example: [A, B, C], moving C before A gives [C, A, B], stored as positions 0, 1, 2.
	 */
	public boolean setSpacePosition(Space space, Space relativeTo, boolean after) {
		boolean success = true;

		// A top-level space is among the PERSONAL or GLOBAL list, as its type files it.
		Space parent = getParentSpace(space);
		Map<String, List<String>> hierarchy = getSpaceHierarchy();
		String parentKey = parent != null ? parent.getKey() : (space.isPersonal() ? PERSONAL : GLOBAL);
		List<String> cached = hierarchy.get(parentKey);
		List<String> siblings = cached != null ? new ArrayList<String>(cached) : null;

		if (siblings != null && siblings.contains(space.getKey()) && siblings.contains(relativeTo.getKey())) {
			int original = siblings.indexOf(space.getKey());
			siblings.remove(space.getKey());

			// The index is taken after removal, so +1 lands directly after relativeTo. An index
			// equal to the list size appends.
			int index = space.getKey().equals(relativeTo.getKey()) ? original : siblings.indexOf(relativeTo.getKey()) + (after ? 1 : 0);
			if (index < siblings.size()){
				siblings.add(index, space.getKey());
			} else {
				siblings.add(space.getKey());
			}
			((ConcurrentMap<String, List<String>>) hierarchy).replace(parentKey, cached, siblings);

			index = 0;
			for (Iterator<String> iterator = siblings.iterator(); iterator.hasNext();) {
				Space sibling = spaceManager.getSpace(iterator.next());

				try {
					contentPropertyManager.setTextProperty(sibling.getDescription(), SPACE_POSITION_METADATA_NAME, String.valueOf(index));
				} catch (PropertyException e) {
					log.error("Problem setting parent space: " + e.getMessage());
					success = false;
				}

				index++;
				
			}

		} else {
			log.error("Unable to set space position - both spaces must share the same parent");
			success = false;
		}

		return success;
	}

	/**
	 * A null space selects the top-level non-personal list. Returns null when the key has no
	 * children.
	 */
	public List<String> getChildSpacekeys(Space space) {
		Map<String, List<String>> hierarchy = getSpaceHierarchy();

		String parent = GLOBAL;
		if (space != null) {
			parent = space.getKey();
		}

		return hierarchy.get(parent);
	}

	public boolean hasParentSpace(Space space) {
		String pkey = getParentSpacekey(space);

		return !(pkey == null || pkey.length() == 0);
	}

	public Space getParentSpace(Space space) {
		String spacekey = getParentSpacekey(space);

		if (spacekey != null) {
			return spaceManager.getSpace(spacekey);
		} else {
			return null;
		}

	}

	public List<String> getChildSpacekeys(String spacekey) {
		Space space = spaceManager.getSpace(spacekey);

		if (space != null) {
			return getChildSpacekeys(space);
		} else {
			return null;
		}
	}

	public String getParentSpacekey(String spacekey) {
		Space space = spaceManager.getSpace(spacekey);

		if (space != null) {
			return getParentSpacekey(space);
		} else {
			return null;
		}
	}

	public boolean hasParentSpace(String spacekey) {
		Space space = spaceManager.getSpace(spacekey);

		return space != null && hasParentSpace(space);
	}

	public Space getParentSpace(String spacekey) {
		Space space = spaceManager.getSpace(spacekey);

		if (space != null) {
			return getParentSpace(space);
		} else {
			return null;
		}
	}

	private static volatile MetadataManager manager = null;

	private MetadataManager() {

	}

	/**
	 * Creates the instance lazily and injects its setters from the Spring container before it is
	 * published to the field.
	 */
	public static MetadataManager getInstance() {
		if (manager == null) {
			// first locally check
			synchronized (MetadataManager.class) {
				// now verify the "manager" variable again
				// to make sure that it wasn't instantiated
				// between the first "if" and getting into the synchronized block
				if (manager == null) {
					MetadataManager instance = new MetadataManager();
					ContainerManager.autowireComponent(instance);
					manager = instance;
				}
			}
		}
		return manager;
	}

	private static final String SYNC_CACHE = "zaldaria.cache.syncCache.metadata2";
	private static final String CACHE_KEY = "zaldaria.builder.metadata2.cache";
}

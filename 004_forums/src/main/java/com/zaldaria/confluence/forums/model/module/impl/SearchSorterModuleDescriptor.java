package com.zaldaria.confluence.forums.model.module.impl;

import com.zaldaria.confluence.forums.model.module.AbstractForumModuleDescriptor;
import com.zaldaria.confluence.forums.service.search.sort.impl.DefaultForumSearchSortManager;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Collects sort keys, each built from a sorter's key and a sort order, for the sorters declared in
 * this module.
 */
public class SearchSorterModuleDescriptor extends AbstractForumModuleDescriptor {

	private static final String SORTER = "sorter";

	private static final String ASC_INSTANCE_KEY= "ascending";

	private static final String DESC_INSTANCE_KEY = "descending";

	private Set<String> sorterKeys;

	/**
	 * Constructor.
	 *
	 * @param moduleFactory module factory
	 */
	public SearchSorterModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void init(@Nonnull Plugin plugin, @Nonnull Element element) {
		super.init(plugin, element);

		assertKeyPresent(element);
		assertChildElementPresent(element, SORTER);

		// Rebuilt on every init, so calling init again drops the earlier keys.
		sorterKeys = new HashSet<>();

		// These are module-wide defaults. Both default to false, so a sorter that sets neither
		// attribute contributes no keys.
		boolean ascInstance = getBooleanAttribute(element, ASC_INSTANCE_KEY, false);
		boolean descInstance = getBooleanAttribute(element, DESC_INSTANCE_KEY, false);

		for (Element sorter : getChildElements(element, SORTER)) {
			assertKeyPresent(sorter);

			defineKeys(sorter, ascInstance, descInstance);
		}
	}

	/**
	 * @param sorter sorter element
	 * @param ascending default flag for ascending instance building
	 * @param descending default flag for descending instance building
	 */
	private void defineKeys(Element sorter, boolean ascending, boolean descending) {
		String key = getElementKey(sorter);

		// A sorter's own attribute wins, even an explicit "false". With ascending="true" on the
		// module and descending="true" on a sorter, both orders are added.
		boolean ascInstance = getBooleanAttribute(sorter, ASC_INSTANCE_KEY, ascending);
		boolean descInstance = getBooleanAttribute(sorter, DESC_INSTANCE_KEY, descending);

		defineKeyIf(ascInstance, key, SearchSort.Order.ASCENDING);
		defineKeyIf(descInstance, key, SearchSort.Order.DESCENDING);
	}

	/**
	 * Adds key composed from field and order if {@code condition} is true.
	 *
	 * @param condition predicate condition
	 * @param key field key
	 * @param order sort order for field
	 */
	private void defineKeyIf(boolean condition, String key, SearchSort.Order order) {
		// Keys go into a set, so the same field and order declared twice are stored once.
		if (key != null && order != null && condition)
			sorterKeys.add(DefaultForumSearchSortManager.getKey(key, order));
	}

	/**
	 * Returns null before init, and returns the live set rather than a copy.
	 */
	public Set<String> getSorterKeys() {
		return sorterKeys;
	}

}

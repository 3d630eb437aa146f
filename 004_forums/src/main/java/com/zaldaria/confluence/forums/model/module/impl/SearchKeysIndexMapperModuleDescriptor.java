/*
 * Parses a module element into a map from each index key to the set of search keys listed for it.
 * init first requires the module key and at least one mapping child. Each mapping then needs its
 * own key, an indexKey and a searchKeys attribute before it is stored. Any missing part raises
 * PluginParseException from the inherited assert helpers.
 */
package com.zaldaria.confluence.forums.model.module.impl;

import com.zaldaria.confluence.forums.model.module.AbstractForumModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.module.Element;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Maps stored index keys to the search keys that resolve to them.
 */
public class SearchKeysIndexMapperModuleDescriptor extends AbstractForumModuleDescriptor {

	private static final String MAPPING = "mapping";

	private static final String INDEX_KEY = "indexKey";

	private static final String SEARCH_KEYS = "searchKeys";

	/**
	 * Null until init runs and rebuilt on each init; a later mapping with the same indexKey
	 * replaces an earlier one.
	 */
	private Map<String, Set<String>> mappings;

	/**
	 * Constructor
	 *
	 * @param moduleFactory module factory
	 */
	public SearchKeysIndexMapperModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void init(@Nonnull Plugin plugin, @Nonnull Element element) {
		super.init(plugin, element);

		assertKeyPresent(element);
		assertChildElementPresent(element, MAPPING);

		mappings = new HashMap<>();

		for (Element mapping : getChildElements(element, MAPPING)) {
			assertKeyPresent(mapping);
			assertAttributePresent(mapping, INDEX_KEY);
			assertAttributePresent(mapping, SEARCH_KEYS);

			defineMapping(mapping);
		}
	}

	/**
	 * @param mapping mapping
	 */
	private void defineMapping(Element mapping) {
		String indexKey = getAttribute(mapping, INDEX_KEY);
		// searchKeys is split on commas or semicolons with the whitespace around them dropped, so
		// "a, b;a" yields the set {a, b}.
		Set<String> searchKeys = new HashSet<>(getListAttribute(mapping, SEARCH_KEYS));
		mappings.put(indexKey, searchKeys);
	}

	/**
	 * @return search keys grouped by stored index key
	 */
	public Map<String, Set<String>> getMappings() {
		return mappings;
	}
}

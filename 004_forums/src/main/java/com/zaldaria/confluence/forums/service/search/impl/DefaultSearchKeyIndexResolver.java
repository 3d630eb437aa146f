/*
 * Resolves search keys to index field names using mappings from enabled
 * SearchKeysIndexMapperModuleDescriptor modules. Two lookup maps, index to keys and key to index,
 * are built lazily on the first public call and kept until flushCaches clears them. After a flush,
 * the next call rebuilds them from the modules enabled at that time. Every public method is
 * synchronized on the instance, so a rebuild or a flush never interleaves with a lookup.
 */
package com.zaldaria.confluence.forums.service.search.impl;

import com.zaldaria.confluence.forums.model.module.impl.SearchKeysIndexMapperModuleDescriptor;
import com.zaldaria.confluence.forums.service.search.SearchKeyIndexResolver;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultSearchKeyIndexResolver implements SearchKeyIndexResolver {

    private final PluginAccessor pluginAccessor;
    /**
     * Both maps are null before the first load and after a flush; loadKeys creates both and
     * flushCaches clears both.
     */
    private Map<String, Set<String>> indexToSearchKeys;
    private Map<String, String> searchKeyToIndex;

    public DefaultSearchKeyIndexResolver(@ComponentImport PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public synchronized void flushCaches() {
        this.indexToSearchKeys = null;
        this.searchKeyToIndex = null;
    }

    private void addMappings(Map<String, Set<String>> mappings) {
        for (Map.Entry<String, Set<String>> mapping: mappings.entrySet()) {
            // Mappings with a blank index or no keys are skipped. A later mapping for the same
            // index replaces its key set in indexToSearchKeys.
            if (StringUtils.isNotBlank(mapping.getKey()) && CollectionUtils.isNotEmpty(mapping.getValue())) {
                indexToSearchKeys.put(mapping.getKey(), mapping.getValue());
                putValueForEach(searchKeyToIndex, mapping.getValue(), mapping.getKey());
            }
        }
    }

    private synchronized void loadKeys() {
        // Only indexToSearchKeys is checked, since both maps are set together. If a duplicate key
        // throws during the load, the maps stay non-null and partly filled, and later calls use
        // them as they are until flushCaches.
        if (this.indexToSearchKeys == null) {
            this.indexToSearchKeys = new HashMap<String, Set<String>>();
            this.searchKeyToIndex = new HashMap<String, String>();
            List<SearchKeysIndexMapperModuleDescriptor> modules = pluginAccessor.getEnabledModuleDescriptorsByClass(SearchKeysIndexMapperModuleDescriptor.class);
            for (SearchKeysIndexMapperModuleDescriptor module: modules) {
                addMappings(module.getMappings());
            }
        }
    }

    @Override
    public synchronized String resolveIndex(String searchKey) {
        loadKeys();
        return searchKeyToIndex.get(searchKey);
    }

    @Override
    public synchronized Set<String> resolveIndexes(Set<String> searchKeys) {
        loadKeys();
        Set<String> indexFields = new HashSet<String>();
        for (String searchKey: searchKeys) {
            if (hasIndex(searchKey)) {
                indexFields.add(searchKeyToIndex.get(searchKey));
            }
        }

        return indexFields;
    }

    @Override
    public synchronized boolean hasIndex(String searchKey) {
        loadKeys();
        return searchKeyToIndex.containsKey(searchKey);
    }

    @Override
    public synchronized boolean hasIndexes(Set<String> searchKeys) {
        loadKeys();
        // True for an empty set, and false if any one key is unmapped.
        return searchKeyToIndex.keySet().containsAll(searchKeys);
    }

    @Override
    public synchronized Set<String> getSearchKeys(String index) {
        loadKeys();
        // An index with no mapping passes null to unmodifiableSet, which throws
        // NullPointerException.
        return Collections.unmodifiableSet(indexToSearchKeys.get(index));
    }

    @Override
    public synchronized Set<String> getAllSearchKeys() {
        loadKeys();
        // A read-only view of the current key map. A flush replaces the map, so a view taken
        // earlier keeps showing the old keys.
        return Collections.unmodifiableSet(searchKeyToIndex.keySet());
    }

    private void putValueForEach(Map<String, String> map, Set<String> searchKeys, String indexKey) {
        for (String searchKey: searchKeys) {
            // A key is a duplicate if the index it already maps to lists it among its keys.
            // indexToSearchKeys is updated for the new index before this runs, so a key repeated
            // in a later mapping of the same index also throws. Example: index "t" with {"title"},
            // then index "x" with {"title"}, fails on "title".
            Set<String> indexKeySearchKeys = indexToSearchKeys.get(map.get(searchKey));
            if (indexKeySearchKeys != null && indexKeySearchKeys.contains(searchKey)) {
                throw new IllegalArgumentException("Duplicates search key mapping '" + searchKey + "'");
            }

            // Blank keys are never stored, and an existing entry is never overwritten.
            if (StringUtils.isNotBlank(searchKey) && !map.containsKey(searchKey)) {
                map.put(searchKey, indexKey);
            }
        }
    }

}

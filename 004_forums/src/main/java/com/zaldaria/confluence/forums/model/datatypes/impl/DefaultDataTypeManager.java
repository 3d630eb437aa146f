/*
 * Keeps name-keyed caches of data item types and their formatters, built from the enabled plugin
 * modules of DataItemTypeModuleDescriptor. Every public lookup first calls loadTypes, which fills
 * both maps on first use or after flushCaches has marked them stale, then reads from the current
 * maps. The maps are shared across threads through volatile fields and are replaced whole on each
 * reload, never edited afterwards.
 */
package com.zaldaria.confluence.forums.model.datatypes.impl;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.model.module.impl.DataItemTypeModuleDescriptor;
import com.zaldaria.confluence.forums.view.beans.search.topics.FilterValueType;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultDataTypeManager implements DataTypeManager {

    private final PluginAccessor pluginAccessor;
    /**
     * Null until the first lookup; after that it points at a fully built map.
     */
    private volatile ConcurrentMap<String, DataItemType> dataItemTypes;
    private volatile ConcurrentMap<String, DataTypeFormatter> dataTypeFormatters;
    /**
     * Set by flushCaches and cleared by loadTypes, so a flush takes effect without waiting on the
     * lock that guards loading.
     */
    private volatile boolean cachesStale;

    @Autowired
    public DefaultDataTypeManager(@ComponentImport final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public void flushCaches() {
        // Marking the maps stale makes the next lookup reload from the modules that are enabled at that
        // time.
        cachesStale = true;
    }

    // Lazily fills the caches from the enabled plugin modules; the first module registered under a name wins.
    private synchronized void loadTypes() {
        if (dataItemTypes == null || cachesStale) {
            // The flag is cleared before the modules are read, so a flush that lands during this
            // load sets it again and the next lookup reloads once more.
            cachesStale = false;
            ConcurrentMap<String, DataItemType> loadedTypes = new ConcurrentHashMap<>();
            // Both maps are built together and published only once they are complete.
            ConcurrentMap<String, DataTypeFormatter> loadedFormatters = new ConcurrentHashMap<>();
            List<DataItemTypeModuleDescriptor> moduleDescriptors = pluginAccessor.getEnabledModuleDescriptorsByClass(DataItemTypeModuleDescriptor.class);
            for (DataItemTypeModuleDescriptor moduleDescriptor : moduleDescriptors) {
                DataItemType type = moduleDescriptor.getModule().getItem();
                // Entries with a null name or value are skipped, and a later module reusing a name
                // is ignored: if two descriptors both yield a type named "status", the one listed
                // first is kept.
                putIfAbsent(type.getName(), type, loadedTypes);
                DataTypeFormatter formatter = moduleDescriptor.getModule().getFormatter();
                putIfAbsent(formatter.getFormatterName(), formatter, loadedFormatters);
            }
            // Assigning the new maps only after the loop means a lookup sees either the previous
            // maps or the complete new ones, never a half-filled map.
            dataTypeFormatters = loadedFormatters;
            dataItemTypes = loadedTypes;
        }
    }

    @Override
    public DataItemType getDataItemType(String dataItemName) {
        loadTypes();
        return get(dataItemName, dataItemTypes);
    }

    @Override
    public Set<DataItemType> getDataItemTypes(Set<String> dataItemNames) {
        loadTypes();
        Set<DataItemType> types = new HashSet<>();
        // A null or empty name set gives an empty result, and names with no registered type are
        // left out rather than added as null.
        if (CollectionUtils.isNotEmpty(dataItemNames)) {
            for (String dataItemTypeName : dataItemNames)
                if (hasDataItemType(dataItemTypeName))
                    types.add(get(dataItemTypeName, dataItemTypes));
        }
        return types;
    }

    @Override
    public Collection<DataItemType> getDataItemTypes() {
        loadTypes();
        // The returned collection is a view of the map loaded at this moment; a later reload
        // assigns a new map, so this view keeps showing the earlier one.
        return dataItemTypes.values();
    }

    @Override
    public boolean hasDataItemType(String dataItemTypeName) {
        loadTypes();
        return hasKey(dataItemTypeName, dataItemTypes);
    }

    @Override
    public boolean hasDataItemTypes(Set<String> dataItemTypeNames) {
        loadTypes();
        // An empty set gives true, since no name fails the check.
        for (String dataItemName : dataItemTypeNames) {
            if (!hasDataItemType(dataItemName)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DataTypeFormatter getDataTypeFormatter(String formatterName) {
        loadTypes();
        return get(formatterName, dataTypeFormatters);
    }

    @Override
    public SearchQuery getSearchQuery(String dataItemName, List<String> filterValues, FilterValueType valueType) {
        loadTypes();
        DataItemType dataItemType = get(dataItemName, dataItemTypes);
        // Unknown or null names give null instead of a query.
        return dataItemType == null ? null : dataItemType.getSearchQuery(filterValues, valueType);
    }

    private <K, V> V get(K key, ConcurrentMap<K, V> concurrentMap) {
        return hasKey(key, concurrentMap) ? concurrentMap.get(key) : null;
    }

    private <K, V> boolean hasKey(K key, ConcurrentMap<K, V> concurrentMap) {
        // The null check comes first because ConcurrentHashMap throws on a null key, so a null
        // name reports absent instead.
        return key != null && concurrentMap.containsKey(key);
    }

    private <K, V> boolean putIfAbsent(K key, V value, ConcurrentMap<K, V> concurrentMap) {
        if (key != null && value != null) {
            // True only when the entry was newly added; an existing value under the same key is
            // kept.
            if (concurrentMap.putIfAbsent(key, value) == null) {
                return true;
            }
        }
        return false;
    }

}

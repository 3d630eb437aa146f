/*
 * Turns a sort key and an order into a forum search sort object, but only for combinations that
 * enabled SearchSorterModuleDescriptor plugin modules have declared. The declared keys are read
 * lazily into a set on the first lookup and kept until flushCaches clears them, after which the
 * next lookup rebuilds the set from the modules then enabled. Each getForumSorter call loads the
 * keys, checks the combined key-order string against the set, and then picks a concrete sort class
 * by key name; anything unknown yields null.
 */
package com.zaldaria.confluence.forums.service.search.sort.impl;

import com.zaldaria.confluence.forums.model.module.impl.SearchSorterModuleDescriptor;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSort;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortManager;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortOptions;
import com.zaldaria.confluence.forums.service.search.sort.fields.ActivityScoreForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.CreatedByForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.CreationDateForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.LastActivityDateForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.LastCommentByForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.NumberOfRepliesForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.NumberOfViewsForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.PageTitleForumSort;
import com.zaldaria.confluence.forums.service.search.sort.fields.StatusPageForumSort;
import com.atlassian.confluence.search.v2.SearchSort.Order;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DefaultForumSearchSortManager implements ForumSearchSortManager {

    private final PluginAccessor pluginAccessor;
    /**
     * Combined key-order strings such as forum-sort-title-ASCENDING gathered from all enabled
     * sorter modules; null means not loaded yet, and it is only set, cleared or read inside
     * synchronized methods.
     */
    private Set<String> sorterKeys;

    public DefaultForumSearchSortManager(@ComponentImport final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    /**
     * Concatenate key with orientation. Needed when checking if FS exists.
     */
    public static String getKey(final String key, final Order order) {
        // For key forum-sort-views and Order.DESCENDING this gives forum-sort-views-DESCENDING,
        // which must match the form the module descriptors list for a lookup to succeed; a null
        // order throws here.
        return key + "-" + order.name();
    }

    @Override
    public synchronized void flushCaches() {
        // Setting the set to null rather than emptying it lets loadKeys tell unloaded from empty,
        // so the next lookup asks the plugin accessor again.
        this.sorterKeys = null;
    }

    /**
     * Loads enabled forum sorter descriptors which can be later retrieved by key.
     */
    private synchronized void loadKeys() {
        // An empty set, from no enabled modules, still counts as loaded, so lookups return null
        // until a flush.
        if (sorterKeys == null) {
            sorterKeys = new HashSet<>();
            List<SearchSorterModuleDescriptor> modules = pluginAccessor.getEnabledModuleDescriptorsByClass(SearchSorterModuleDescriptor.class);
            for (SearchSorterModuleDescriptor module : modules) {
                sorterKeys.addAll(module.getSorterKeys());
            }
        }
    }

    @Override
    public ForumSearchSort getForumSorter(final String key, final Order order) {
        loadKeys();

        // Passing the default options makes this overload behave like the three-argument one
        // called with null options.
        return get(key, order, ForumSearchSortOptions.DEFAULT_OPTIONS);
    }

    @Override
    public ForumSearchSort getForumSorter(String key, Order order, ForumSearchSortOptions options) {
        loadKeys();

        return get(key, order, options);
    }

    private boolean isKeyValid(String key, Order order) {
        return key != null
                && order != null;
    }

    /**
     * Create new instance of ForumSearchSort based on provided sort key
     */
    private ForumSearchSort get(final String key, final Order order, ForumSearchSortOptions options) {
        // keyExists rejects a null key before the string switch, which would otherwise throw. A
        // key declared by a module but absent from the switch, or listed in the switch but not
        // declared, falls through to null.
        if (keyExists(key, order)) {
            switch (key) {
                case "forum-sort-activityscore":
                    // Null options are replaced by the defaults in every branch, so each sort
                    // object receives an options value.
                    return new ActivityScoreForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-createdby":
                    return new CreatedByForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-creationdate":
                    return new CreationDateForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-lastactivitydate":
                    return new LastActivityDateForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-replies":
                    return new NumberOfRepliesForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-views":
                    return new NumberOfViewsForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-lastcommentby":
                    return new LastCommentByForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-title":
                    return new PageTitleForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
                case "forum-sort-status":
                    return new StatusPageForumSort(key, order,
                            options == null ? ForumSearchSortOptions.DEFAULT_OPTIONS : options);
            }
        }

        // Callers get null, not an exception, for an undeclared key, a null key or order, or a key
        // the switch does not handle.
        return null;
    }

    private synchronized boolean keyExists(final String key, final Order order) {
        // The null check must run first, because getKey calls order.name(); sorterKeys is
        // loaded here under the same lock that flushCaches uses.
        loadKeys();
        return isKeyValid(key, order) && sorterKeys.contains(getKey(key, order));
    }
}

package com.zaldaria.confluence.forums.model.module;

import com.zaldaria.confluence.forums.model.datatypes.DataTypeManager;
import com.zaldaria.confluence.forums.model.module.impl.DataItemTypeModuleDescriptor;
import com.zaldaria.confluence.forums.model.module.impl.SearchKeysIndexMapperModuleDescriptor;
import com.zaldaria.confluence.forums.model.module.impl.SearchSorterModuleDescriptor;
import com.zaldaria.confluence.forums.service.search.SearchKeyIndexResolver;
import com.zaldaria.confluence.forums.service.search.sort.ForumSearchSortManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginModuleDisabledEvent;
import com.atlassian.plugin.event.events.PluginModuleEnabledEvent;
import com.atlassian.plugin.event.events.PluginRefreshedEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Listens to various plugin life-cycle events and delegates to appropriate handling.
 */
public class PluginEventListener implements DisposableBean {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final DataTypeManager dataTypeManager;

	private final SearchKeyIndexResolver searchKeyIndexResolver;

	private final ForumSearchSortManager forumSearchSortManager;

	private final EventPublisher eventPublisher;

	/**
	 * Constructor.
	 *
	 * @param eventPublisher event publisher
	 * @param dataTypeManager data type manager
	 * @param searchKeyIndexResolver search key index resolver
	 * @param forumSearchSortManager forum search sort manager
	 */
	public PluginEventListener(@ComponentImport EventPublisher eventPublisher,
			DataTypeManager dataTypeManager,
			SearchKeyIndexResolver searchKeyIndexResolver,
			ForumSearchSortManager forumSearchSortManager) {

		this.dataTypeManager = dataTypeManager;
		this.searchKeyIndexResolver = searchKeyIndexResolver;
		this.forumSearchSortManager = forumSearchSortManager;
		this.eventPublisher = eventPublisher;
		// Registration happens in the constructor, so events are delivered as soon as this
		// instance exists.
		eventPublisher.register(this);
	}

	/**
	 * Unregisters this listener when the component is destroyed.
	 */
	@Override
	public void destroy() {
		eventPublisher.unregister(this);
	}

	/**
	 * @param plugin plugin
	 * @param clazz module descriptor class
	 * @return true if plugin has a module descriptor of class {@code clazz}; false otherwise
	 */
	private boolean hasModuleDescriptorOfClass(Plugin plugin, Class clazz) {
		// Each declared descriptor is checked against the requested descriptor class.
		for (ModuleDescriptor<?> module : plugin.getModuleDescriptors()) {
			if (clazz.isInstance(module))
				return true;
		}
		return false;
	}

	/**
	 * Flushes all caches in registries that depend on the module kinds provided by the plugin.
	 *
	 * @param plugin plugin whose state changed
	 */
	private void flushCaches(Plugin plugin) {
		// A registry is flushed only when the changed plugin declares that kind of descriptor.
		// Each check is independent, so a plugin that declares several kinds flushes several
		// registries. A plugin that declares none flushes nothing.
		if (hasModuleDescriptorOfClass(plugin, DataItemTypeModuleDescriptor.class))
			dataTypeManager.flushCaches();

		if (hasModuleDescriptorOfClass(plugin, SearchKeysIndexMapperModuleDescriptor.class))
			searchKeyIndexResolver.flushCaches();

		if (hasModuleDescriptorOfClass(plugin, SearchSorterModuleDescriptor.class))
			forumSearchSortManager.flushCaches();
	}

	/**
	 * Flushes caches when a plugin is enabled.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginEnabledEvent(PluginEnabledEvent event) {
		// Plugin-level events look at every descriptor the plugin declares, not only at the ones
		// that changed.
		flushCaches(event.getPlugin());
	}

	/**
	 * Flushes caches when a plugin is disabled.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginDisabledEvent(PluginDisabledEvent event) {
		flushCaches(event.getPlugin());
	}

	/**
	 * Flushes caches when a plugin is refreshed.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginRefreshedEvent(PluginRefreshedEvent event) {
		flushCaches(event.getPlugin());
	}

	/**
	 * Flushes caches when a plugin is uninstalled.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginUninstalledEvent(PluginUninstalledEvent event) {
		flushCaches(event.getPlugin());
	}

	/**
	 * Flushes caches when a plugin is upgraded.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginUpgradedEvent(PluginUpgradedEvent event) {
		flushCaches(event.getPlugin());
	}

	/**
	 * @param module module descriptor
	 */
	private void flushCaches(ModuleDescriptor module) {
		// Module-level events flush only the registry matching this one descriptor's class. These
		// are separate ifs, so any descriptor that matches more than one class flushes each
		// matching registry.
		if (module instanceof DataItemTypeModuleDescriptor)
			dataTypeManager.flushCaches();

		if (module instanceof SearchKeysIndexMapperModuleDescriptor)
			searchKeyIndexResolver.flushCaches();

		if (module instanceof SearchSorterModuleDescriptor)
			forumSearchSortManager.flushCaches();

	}

	/**
	 * Flushes caches when a plugin module is disabled.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginModuleDisabledEvent(PluginModuleDisabledEvent event) {
		// The disabled descriptor still carries its class here, so the matching registry is
		// flushed as well.
		flushCaches(event.getModule());
	}

	/**
	 * Flushes caches when a plugin module is enabled.
	 *
	 * @param event event
	 */
	@EventListener
	public void handlePluginModuleEnabledEvent(PluginModuleEnabledEvent event) {
		flushCaches(event.getModule());
	}

}

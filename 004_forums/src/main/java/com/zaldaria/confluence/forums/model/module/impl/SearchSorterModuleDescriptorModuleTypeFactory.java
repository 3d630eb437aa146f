/*
 * Registers SearchSorterModuleDescriptor under the element name forum-search-sorter, so plugins
 * can declare sorter modules in their descriptor XML.
 */
package com.zaldaria.confluence.forums.model.module.impl;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listed as a module descriptor factory and also exported as an OSGi service.
 */
@ModuleType(ListableModuleDescriptorFactory.class)
@ExportAsService
@Component
public class SearchSorterModuleDescriptorModuleTypeFactory extends SingleModuleDescriptorFactory<SearchSorterModuleDescriptor> {

	/**
	 * Constructor
	 *
	 * @param hostContainer host container
	 */
	@Autowired
	public SearchSorterModuleDescriptorModuleTypeFactory(HostContainer hostContainer) {
		// The element name must match the tag used in plugin descriptor XML.
		super(hostContainer, "forum-search-sorter", SearchSorterModuleDescriptor.class);
	}

}

/*
 * Registers DataItemTypeModuleDescriptor with the plugin system under the element name
 * forum-data-item-type, so plugins can declare data item type modules in their descriptor XML.
 */
package com.zaldaria.confluence.forums.model.module.impl;

import com.atlassian.plugin.hostcontainer.HostContainer;
import com.atlassian.plugin.osgi.external.ListableModuleDescriptorFactory;
import com.atlassian.plugin.osgi.external.SingleModuleDescriptorFactory;
import com.atlassian.plugin.spring.scanner.annotation.export.ModuleType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The ModuleType annotation publishes this factory as a ListableModuleDescriptorFactory so the
 * plugin framework can find it.
 */
@ModuleType(ListableModuleDescriptorFactory.class)
@Component
public class DataItemTypeModuleDescriptorModuleTypeFactory extends SingleModuleDescriptorFactory<DataItemTypeModuleDescriptor> {

	/**
	 * Constructor
	 *
	 * @param hostContainer host container
	 */
	@Autowired
	public DataItemTypeModuleDescriptorModuleTypeFactory(HostContainer hostContainer) {
		// The element name must match the tag used in plugin descriptor XML.
		super(hostContainer, "forum-data-item-type", DataItemTypeModuleDescriptor.class);
	}

}

/*
 * Describes a plugin module whose instance is a DataItemTypeModule; the module class is built
 * through the platform-supplied module factory.
 */
package com.zaldaria.confluence.forums.model.module.impl;

import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

/**
 * Descriptor for data item type modules.
 */
public class DataItemTypeModuleDescriptor extends AbstractModuleDescriptor<DataItemTypeModule> {
	public DataItemTypeModuleDescriptor(@ComponentImport ModuleFactory moduleFactory) {
		super(moduleFactory);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public DataItemTypeModule getModule() {
		// moduleClassName is filled in by the base class during init, so this must only be called
		// after the descriptor is initialised.
		return moduleFactory.createModule(moduleClassName, this);
	}
}

package com.zaldaria.confluence.forums.model.module;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;

/**
 * Module instance for {@link com.zaldaria.confluence.forums.model.module.impl.DataItemTypeModuleDescriptor}.
 */
public interface DataItemTypeModule {

	/**
	 * @return data type definition
	 */
	DataItemType getItem();

	/**
	 * @return data type formatter associated with the value type
	 */
	DataTypeFormatter getFormatter();

}

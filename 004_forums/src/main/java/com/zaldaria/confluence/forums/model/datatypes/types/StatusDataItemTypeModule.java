/*
 * Pairs a StatusDataItem with a StatusFormatter as one DataItemTypeModule, from which the data
 * type manager takes both objects and caches each under its own name.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.StatusFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.StatusDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class StatusDataItemTypeModule implements DataItemTypeModule
{

    /**
     * Static, so all instances of this module return the same type and formatter.
     */
    private static final DataItemType TYPE = new StatusDataItem();
    private static final DataTypeFormatter FORMATTER = new StatusFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }

}

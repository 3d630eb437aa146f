/*
 * Pairs a CreationDateDataItem with a CreationDateFormatter as one DataItemTypeModule, from which
 * the data type manager takes the type and the formatter when it fills its caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.CreationDateFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.CreationDateDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class CreationDateDataItemTypeModule implements DataItemTypeModule
{
    /**
     * Created once when the class loads; every call to either getter returns the same object.
     */
    private static final DataItemType TYPE = new CreationDateDataItem();
    private static final DataTypeFormatter FORMATTER = new CreationDateFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }
}

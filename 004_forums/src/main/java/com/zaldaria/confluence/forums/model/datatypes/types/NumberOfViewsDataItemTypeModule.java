/*
 * Pairs a NumberOfViewsDataItem with a NumberOfViewsFormatter as one DataItemTypeModule, from
 * which the data type manager takes the type and formatter when it builds its caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.NumberOfViewsFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.NumberOfViewsDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class NumberOfViewsDataItemTypeModule implements DataItemTypeModule
{

    /**
     * Static fields, so each instance of this module returns the same shared pair.
     */
    private static final DataItemType TYPE = new NumberOfViewsDataItem();
    private static final DataTypeFormatter FORMATTER = new NumberOfViewsFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }

}

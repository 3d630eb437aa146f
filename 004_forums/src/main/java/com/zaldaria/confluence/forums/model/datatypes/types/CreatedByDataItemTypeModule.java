/*
 * Pairs a CreatedByDataItem with a CreatedByFormatter as one DataItemTypeModule, which the data
 * type manager reads through getItem and getFormatter when it builds its name-keyed caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.CreatedByFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.CreatedByDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class CreatedByDataItemTypeModule implements DataItemTypeModule
{
    /**
     * Static, so each instance hands out the same shared type and formatter.
     */
    private static final DataItemType TYPE = new CreatedByDataItem();
    private static final DataTypeFormatter FORMATTER = new CreatedByFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }
}

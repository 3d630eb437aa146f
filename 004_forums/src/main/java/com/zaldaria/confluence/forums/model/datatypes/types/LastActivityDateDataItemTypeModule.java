/*
 * Pairs a LastActivityDateDataItem with a LastActivityDateFormatter as one DataItemTypeModule,
 * read by the data type manager through getItem and getFormatter when its caches are filled or
 * refreshed.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.LastActivityDateFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.LastActivityDateDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class LastActivityDateDataItemTypeModule implements DataItemTypeModule
{
    /**
     * Held in static fields, so all instances of this module share one type object and one
     * formatter.
     */
    private static final DataItemType TYPE = new LastActivityDateDataItem();
    private static final DataTypeFormatter FORMATTER = new LastActivityDateFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }
}

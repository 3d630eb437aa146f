/*
 * Pairs a NumberOfRepliesDataItem with a NumberOfRepliesFormatter as one DataItemTypeModule, which
 * the data type manager reads through getItem and getFormatter when it fills its caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.NumberOfRepliesFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.NumberOfRepliesDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class NumberOfRepliesDataItemTypeModule implements DataItemTypeModule
{

    /**
     * Created once for the class, so repeated reloads of the manager's caches receive the same
     * objects.
     */
    private static final DataItemType TYPE = new NumberOfRepliesDataItem();
    private static final DataTypeFormatter FORMATTER = new NumberOfRepliesFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }

}

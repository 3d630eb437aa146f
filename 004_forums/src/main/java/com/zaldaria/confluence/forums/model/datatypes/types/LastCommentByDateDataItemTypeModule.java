/*
 * Pairs a LastCommentDataItem with a LastCommentByFormatter as one DataItemTypeModule, from which
 * the data type manager takes the type and the formatter, each cached under its own name.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.LastCommentByFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.LastCommentDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class LastCommentByDateDataItemTypeModule implements DataItemTypeModule
{
    /**
     * Static, so every instance of this module returns these same two objects.
     */
    private static final DataItemType TYPE = new LastCommentDataItem();
    private static final DataTypeFormatter FORMATTER = new LastCommentByFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }
}

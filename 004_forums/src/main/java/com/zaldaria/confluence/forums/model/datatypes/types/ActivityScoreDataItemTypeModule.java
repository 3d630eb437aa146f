/*
 * Pairs an ActivityScoreDataItem with an ActivityScoreFormatter as one DataItemTypeModule, the
 * unit the data type manager reads through getItem and getFormatter when it fills its caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.ActivityScoreFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.ActivityScoreDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class ActivityScoreDataItemTypeModule implements DataItemTypeModule
{

    /**
     * Built once for the class, so every instance of this module returns the same two objects.
     */
    private static final DataItemType TYPE = new ActivityScoreDataItem();
    private static final DataTypeFormatter FORMATTER = new ActivityScoreFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }

}

/*
 * Pairs a PageTitleDataItem with a PageTitleFormatter as one DataItemTypeModule, which the data
 * type manager reads through getItem and getFormatter to fill its caches.
 */
package com.zaldaria.confluence.forums.model.datatypes.types;

import com.zaldaria.confluence.forums.model.datatypes.DataItemType;
import com.zaldaria.confluence.forums.model.datatypes.DataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.formatters.PageTitleFormatter;
import com.zaldaria.confluence.forums.model.datatypes.types.items.PageTitleDataItem;
import com.zaldaria.confluence.forums.model.module.DataItemTypeModule;

public class PageTitleDataItemTypeModule implements DataItemTypeModule
{

    /**
     * Created once when the class loads and shared by every instance.
     */
    private static final DataItemType TYPE = new PageTitleDataItem();
    private static final DataTypeFormatter FORMATTER = new PageTitleFormatter();

    @Override
    public DataItemType getItem() {
        return TYPE;
    }

    @Override
    public DataTypeFormatter getFormatter() {
        return FORMATTER;
    }

}

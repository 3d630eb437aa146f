/*
 * Names the title formatter and passes LINK first and again, followed by PLAIN_TEXT; the name
 * equals PageTitleDataItem's getFormatterName, so change both together.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class PageTitleFormatter extends AbstractDataTypeFormatter {
    
    public PageTitleFormatter() {
        super(PredefinedFormat.LINK, PredefinedFormat.LINK, PredefinedFormat.PLAIN_TEXT);
    }

    @Override
    public String getFormatterName() {
        return "title-formatter";
    }

}

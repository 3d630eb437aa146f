/*
 * Names the view count formatter and passes PLAIN_TEXT twice; the name equals
 * NumberOfViewsDataItem's getFormatterName, so the two strings must stay equal.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class NumberOfViewsFormatter extends AbstractDataTypeFormatter {

    public NumberOfViewsFormatter() {
        super(PredefinedFormat.PLAIN_TEXT, PredefinedFormat.PLAIN_TEXT);
    }

    @Override
    public String getFormatterName() {
        return "views-formatter";
    }

}

/*
 * Names the reply count formatter and passes PLAIN_TEXT twice; the name equals
 * NumberOfRepliesDataItem's getFormatterName, so the two strings must stay equal.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class NumberOfRepliesFormatter extends AbstractDataTypeFormatter {

    public NumberOfRepliesFormatter() {
        super(PredefinedFormat.PLAIN_TEXT, PredefinedFormat.PLAIN_TEXT);
    }

    @Override
    public String getFormatterName() {
        return "replies-formatter";
    }
}

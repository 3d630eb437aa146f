/*
 * Names the creator formatter and passes USER_PICTURE first and again, then LINK and PLAIN_TEXT;
 * the name equals CreatedByDataItem's getFormatterName, so the two strings must stay equal.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class CreatedByFormatter extends AbstractDataTypeFormatter {

    public CreatedByFormatter() {
        super(PredefinedFormat.USER_PICTURE, PredefinedFormat.USER_PICTURE, PredefinedFormat.LINK, PredefinedFormat.PLAIN_TEXT);
    }

    @Override
    public String getFormatterName() {
        return "createdby-formatter";
    }

}

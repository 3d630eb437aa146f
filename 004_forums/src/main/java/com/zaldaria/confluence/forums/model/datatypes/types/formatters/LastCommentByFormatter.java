/*
 * Names the last commenter formatter and passes USER_PICTURE twice to the base class; the name
 * equals LastCommentDataItem's getFormatterName, so change both together.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class LastCommentByFormatter extends AbstractDataTypeFormatter {

    public LastCommentByFormatter() {
        super(PredefinedFormat.USER_PICTURE, PredefinedFormat.USER_PICTURE);
    }

    @Override
    public String getFormatterName() {
        return "lastcommentby-formatter";
    }

}

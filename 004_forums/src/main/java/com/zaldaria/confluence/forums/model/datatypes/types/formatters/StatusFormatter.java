/*
 * Names the status formatter and passes IMAGE twice; the name equals StatusDataItem's
 * getFormatterName, so the two strings must stay equal.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class StatusFormatter extends AbstractDataTypeFormatter {

    public StatusFormatter() {
        super(PredefinedFormat.IMAGE, PredefinedFormat.IMAGE);
    }

    @Override
    public String getFormatterName() {
        return "status-formatter";
    }
}

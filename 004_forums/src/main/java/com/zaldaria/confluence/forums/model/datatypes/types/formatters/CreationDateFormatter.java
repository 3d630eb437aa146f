/*
 * Names the creation date formatter and passes five distinct date formats, with FRIENDLY_DATE both
 * first and fourth; the name equals CreationDateDataItem's getFormatterName, so both change
 * together.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class CreationDateFormatter extends AbstractDataTypeFormatter {
    
    public CreationDateFormatter() {
        super(PredefinedFormat.FRIENDLY_DATE, PredefinedFormat.CONFLUENCE_DATE, PredefinedFormat.LOCAL_DATE, PredefinedFormat.FRIENDLY_DATE, PredefinedFormat.UK_DATE, PredefinedFormat.US_DATE);
    }

    @Override
    public String getFormatterName() {
        return "creationdate-formatter";
    }

}

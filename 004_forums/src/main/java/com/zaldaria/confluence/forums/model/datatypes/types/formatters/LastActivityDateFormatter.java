/*
 * Names the last activity date formatter, passing the same six-entry date list as
 * CreationDateFormatter; the name equals LastActivityDateDataItem's getFormatterName, so keep
 * those two strings identical.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class LastActivityDateFormatter extends AbstractDataTypeFormatter {

    public LastActivityDateFormatter() {
        super(PredefinedFormat.FRIENDLY_DATE, PredefinedFormat.CONFLUENCE_DATE, PredefinedFormat.LOCAL_DATE, PredefinedFormat.FRIENDLY_DATE, PredefinedFormat.UK_DATE, PredefinedFormat.US_DATE);
    }

    @Override
    public String getFormatterName() {
        return "lastactivitydate-formatter";
    }

}

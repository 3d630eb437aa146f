/*
 * Names the activity score formatter and passes PLAIN_TEXT twice to the base class; the name
 * equals ActivityScoreDataItem's getFormatterName, so change both together.
 */
package com.zaldaria.confluence.forums.model.datatypes.types.formatters;

import com.zaldaria.confluence.forums.model.datatypes.AbstractDataTypeFormatter;
import com.zaldaria.confluence.forums.model.datatypes.PredefinedFormat;

public class ActivityScoreFormatter extends AbstractDataTypeFormatter {

    public ActivityScoreFormatter() {
        super(PredefinedFormat.PLAIN_TEXT, PredefinedFormat.PLAIN_TEXT);
    }

    @Override
    public String getFormatterName() {
        return "activityscore-formatter";
    }

}

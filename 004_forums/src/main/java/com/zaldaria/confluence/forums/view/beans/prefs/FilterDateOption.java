/*
 * Filter option whose value getter turns a day count into a calendar date, so a stored "7" is
 * returned as the yyyyMMdd date seven days before now. Any other value passes through unchanged.
 * The label and the raw value are held by FilterOption.
 */
package com.zaldaria.confluence.forums.view.beans.prefs;

import com.zaldaria.confluence.forums.ForumConstants;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_EMPTY)
public class FilterDateOption extends FilterOption {

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a block
     * synchronized on it. It formats in the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    @JsonCreator
    public FilterDateOption(@JsonProperty("label") final String label, @JsonProperty("value") final String value) {
        super(label, value);
    }

    /**
     * A numeric value is a number of days back from now and is returned as that date in yyyyMMdd form.
     */
    @Override
    public @JsonProperty("value") String getValue() {
        String val = super.getValue();
        // isNumeric accepts only digits, so "-3" and "1.5" are returned unchanged. The isNotEmpty
        // test keeps "" out, because commons-lang's isNumeric returns true for an empty string.
        if (StringUtils.isNotEmpty(val) && StringUtils.isNumeric(val)) {
            // For example, "7" gives the current time minus 7 × ONE_DAY. A digit string beyond int
            // range makes Integer.valueOf throw NumberFormatException.
            Date date = new Date(new Date().getTime() - ForumConstants.Value.ONE_DAY * Integer.valueOf(val));
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.format(date);
            }
        }
        return val;
    }

}

// Stand-in for the host: the site's date and time formats (SimpleDateFormat patterns), held for one run.
package com.atlassian.confluence.core;

public class FormatSettingsManager {
    private String dateFormat = "MMM dd, yyyy";
    private String timeFormat = "h:mm a";
    private String dateTimeFormat = "MMM dd, yyyy HH:mm";

    public String getDateFormat() { return dateFormat; }

    public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }

    public String getTimeFormat() { return timeFormat; }

    public void setTimeFormat(String timeFormat) { this.timeFormat = timeFormat; }

    public String getDateTimeFormat() { return dateTimeFormat; }

    public void setDateTimeFormat(String dateTimeFormat) { this.dateTimeFormat = dateTimeFormat; }
}

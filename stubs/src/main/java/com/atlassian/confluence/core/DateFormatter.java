// Stand-in for the host: formats dates in a user's time zone and locale with the site's formats.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final Locale locale;

    /** The host's default time zone, formats and locale. */
    public DateFormatter() { this(TimeZone.getDefault(), new FormatSettingsManager(), null); }

    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.locale = localeManager == null ? LocaleManager.DEFAULT_LOCALE : localeManager.getSiteDefaultLocale();
    }

    private String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }

    public String format(Date date) { return format(formatSettingsManager.getDateFormat(), date); }

    public String formatTime(Date date) { return format(formatSettingsManager.getTimeFormat(), date); }

    public String formatDateTime(Date date) { return format(formatSettingsManager.getDateTimeFormat(), date); }

    public String formatGivenString(String pattern, Date date) { return format(pattern, date); }

    /** A calendar at the present moment in the formatter's time zone and locale. */
    public Calendar getCalendar() { return Calendar.getInstance(timeZone.getWrappedTimeZone(), locale); }

    public TimeZone getTimeZone() { return timeZone; }
}

// Stand-in for the host: lengths of time in milliseconds.
package com.atlassian.core.util;

import java.util.Calendar;
import java.util.ResourceBundle;

public class DateUtils {
    public static final long SECOND_MILLIS = 1000L;
    public static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    public static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    public static final long WEEK_MILLIS = 7 * DAY_MILLIS;
    public static final long MONTH_MILLIS = 30 * DAY_MILLIS;
    public static final long YEAR_MILLIS = 365 * DAY_MILLIS;

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};

    /** Sets the fields smaller than the period to their least values: the period's first moment. */
    public static void toStartOfPeriod(Calendar calendar, int period) {
        boolean smaller = false;
        for (int field : FIELDS) {
            if (smaller) calendar.set(field, field == Calendar.DAY_OF_MONTH ? 1 : 0);
            if (field == period) smaller = true;
        }
    }

    /** Sets the fields smaller than the period to their greatest values: the period's last moment. */
    public static void toEndOfPeriod(Calendar calendar, int period) {
        boolean smaller = false;
        for (int field : FIELDS) {
            if (smaller) calendar.set(field, calendar.getActualMaximum(field));
            if (field == period) smaller = true;
        }
    }

    /**
     * The time between two instants in words, largest unit first, down to the resolution in
     * milliseconds, as "N days, N hours"; the bundle may name the units (core.dateutils.day, …).
     */
    public static String dateDifference(long from, long to, long resolution, ResourceBundle bundle) {
        long left = Math.abs(to - from);
        long[] units = {YEAR_MILLIS, MONTH_MILLIS, DAY_MILLIS, HOUR_MILLIS, MINUTE_MILLIS, SECOND_MILLIS};
        String[] names = {"year", "month", "day", "hour", "minute", "second"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units.length; i++) {
            if (units[i] < resolution) break;
            long count = left / units[i];
            left %= units[i];
            if (count == 0) continue;
            String key = "core.dateutils." + names[i] + (count == 1 ? "" : "s");
            String name = bundle != null && bundle.containsKey(key) ? bundle.getString(key) : names[i] + (count == 1 ? "" : "s");
            if (sb.length() > 0) sb.append(", ");
            sb.append(count).append(' ').append(name);
        }
        return sb.length() == 0 ? "0 " + names[Math.min(names.length - 1, 2)] + "s" : sb.toString();
    }
}

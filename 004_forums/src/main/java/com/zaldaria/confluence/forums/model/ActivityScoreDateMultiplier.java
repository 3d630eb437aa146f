/*
 * Pairs an age threshold, a count of date periods, with a score multiplier; getDateValueAsMillis
 * converts the count to milliseconds using the period's length from DateUtils.
 */
package com.zaldaria.confluence.forums.model;

import com.atlassian.core.util.DateUtils;

public class ActivityScoreDateMultiplier {

	private final int dateValue;
	private final DatePeriod datePeriod;
	private final double multiplier;

    public ActivityScoreDateMultiplier(int dateValue, DatePeriod datePeriod, double multiplier) {
    	this.dateValue = dateValue;
		this.datePeriod = datePeriod;
		this.multiplier = multiplier;
    }

    /**
	 * @return size of date difference in milliseconds
	 */
	public long getDateValueAsMillis() {
		// The int count is promoted to long because getMillis is long, so 360 DAYS gives 360 times
		// DAY_MILLIS without int overflow.
		return dateValue * datePeriod.getMillis();
	}

	public int getDateValue() {
		return dateValue;
	}

	public double getMultiplier() {
		return multiplier;
	}

	public DatePeriod getDatePeriod() {
		return datePeriod;
	}

	public enum DatePeriod {
		MINUTES(DateUtils.MINUTE_MILLIS),
		HOURS(DateUtils.HOUR_MILLIS),
		DAYS(DateUtils.DAY_MILLIS),
		MONTHS(DateUtils.MONTH_MILLIS),
		;

		private long millis;

		DatePeriod(long millis) {
			this.millis = millis;
		}

		private long getMillis() {
			return millis;
		}
	}
}

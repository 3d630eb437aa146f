/*
 * Answers license questions for Confluence actions through a shared plugin license tracker, and
 * formats the time left in the license period using the action's localized resource bundle. One
 * instance is created lazily by getINSTANCE and then reused. State queries read the current
 * period's state, while the day counts cast that period to a time-based one.
 */
package com.zaldaria.confluence.builder;

import com.zaldaria.plm.api.License;
import com.zaldaria.plm.api.LicensingState;
import com.zaldaria.plm.api.PluginLicenseService;
import com.zaldaria.plm.api.TimeBasedPeriod;
import com.zaldaria.plm.service.LicenseServiceTracker;
import com.atlassian.confluence.core.ConfluenceActionSupport;

import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.lang.time.DateUtils;

public class LicensedActionUtil {

	/**
	 * Static, so the constructor sets it and the single instance shares it.
	 */
	private static LicenseServiceTracker licenseServiceTracker;

    private ResourceBundle resourceBundle;

	private static LicensedActionUtil INSTANCE;

	private LicensedActionUtil(LicenseServiceTracker licenseServiceTracker, ConfluenceActionSupport action) {
		LicensedActionUtil.licenseServiceTracker = licenseServiceTracker;
		this.resourceBundle = action.getI18n().getResourceBundle();
	}

	public boolean isLicensed() {
		return licenseServiceTracker.isLicensed();
	}

	public boolean isGracePeriod() {

		// When unlicensed, the answer is false without reading the period; isExpiring follows the
		// same rule.
		if (!licenseServiceTracker.isLicensed()) {
			return false;
		}

		LicensingState state = ((PluginLicenseService)licenseServiceTracker.getPluginLicenseService()).getPluginLicensing().getPeriod().getState();
		
		return state.equals(LicensingState.IN_GRACE);
	}

	public boolean isExpiring() {

		if (!licenseServiceTracker.isLicensed()) {
			return false;
		}

		LicensingState state = ((PluginLicenseService)licenseServiceTracker.getPluginLicenseService()).getPluginLicensing().getPeriod().getState();
		
		return state.equals(LicensingState.EXPIRING);
	}

	/**
	 * Only the first current license is read; an absent service or an empty license list gives an
	 * empty string.
	 */
	public String getLicenseName() {
		if (licenseServiceTracker.isServicePresent()) {
            Iterator<License> i = ((PluginLicenseService) licenseServiceTracker.getPluginLicenseService()).getPluginLicensing().getCurrentLicenses().iterator();
            if (i.hasNext()) {
                return i.next().getMetadata().get("plmProductName");
            }
        }

		return "";
	}

	/**
	 * Grace ends the given number of grace days after expiry; the cast fails if the period is not
	 * time-based.
	 */
	public String getDaysLeftInGrace() {
		TimeBasedPeriod period = (TimeBasedPeriod) ((PluginLicenseService) licenseServiceTracker.getPluginLicenseService()).getPluginLicensing().getPeriod();
		return getTimeLeft(new Date(), DateUtils.addDays(period.getExpiry(), period.getGraceDays()));
	}

	public String getDaysLeft() {
		TimeBasedPeriod period = (TimeBasedPeriod) ((PluginLicenseService) licenseServiceTracker.getPluginLicenseService()).getPluginLicensing().getPeriod();
        return getTimeLeft(new Date(), period.getExpiry());
	}

    private String getTimeLeft(Date now, Date then) {
        String[] duration = com.atlassian.core.util.DateUtils.dateDifference(then.getTime(), now.getTime(), 1L, resourceBundle).split(",");
        // If the difference text contains a comma, the first two parts are joined with " months
        // and " and any further parts are dropped.
        if (duration.length > 1) {
            return duration[0] + " months and " + duration[1];
        }
        return duration[0];
    }

	/**
	 * The arguments only matter on the first call; later calls keep the first action's resource
	 * bundle.
	 */
	public static LicensedActionUtil getINSTANCE(LicenseServiceTracker licenseServiceTracker, ConfluenceActionSupport action) {
		if (INSTANCE == null) {
			INSTANCE = new LicensedActionUtil(licenseServiceTracker, action);
		}

		return INSTANCE;
	}
}

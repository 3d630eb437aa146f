package com.zaldaria.confluence.forums.controller.action.licensing;

import com.zaldaria.confluence.support.LicenseStatus;

/**
 * Marks an action as not permitting access depending on the plugin being licensed.
 */
public interface Licensed {

	String PLUGIN_LICENSE_EXPIRED = "pluginlicenseexpired";

	/**
	 * Whether an action is permitted to be accessed by the user depending on licensing status
	 * 
	 * @return whether the action is permitted
	 */
	boolean isLicensed();

	/** @return the current license status */
	LicenseStatus getLicenseStatus();

}

// Stand-in for the host: the kinds of licence the host itself may run under; compared by identity.
package com.atlassian.license.applications.confluence;

import com.atlassian.license.LicenseType;

public class ConfluenceLicenseTypeStore {
    public static final LicenseType FULL_LICENSE = new LicenseType("Commercial");
    public static final LicenseType ACADEMIC = new LicenseType("Academic");
    public static final LicenseType COMMUNITY = new LicenseType("Community");
    public static final LicenseType DEMONSTRATION = new LicenseType("Demonstration");
    public static final LicenseType DEVELOPER = new LicenseType("Developer");
    public static final LicenseType EVALUATION = new LicenseType("Evaluation");
    public static final LicenseType NON_PROFIT = new LicenseType("Non-profit");
    public static final LicenseType OPEN_SOURCE = new LicenseType("Open source");
    public static final LicenseType PERSONAL = new LicenseType("Personal");
}

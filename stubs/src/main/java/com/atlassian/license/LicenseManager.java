// Stand-in for the host: the licences of the host's applications, by application key ("CONF" for
// the host itself). The stand-in host runs under a plain commercial licence: a commercial host makes
// a plug-in's own licence check ask for the plug-in's licence (a free or evaluation host would let
// the plug-in run unlicensed).
package com.atlassian.license;

import com.atlassian.license.applications.confluence.ConfluenceLicenseTypeStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LicenseManager {
    private static final LicenseManager INSTANCE = new LicenseManager();

    private final Map<String, License> licenses = new HashMap<>();

    public LicenseManager() {
        licenses.put("CONF", new License(ConfluenceLicenseTypeStore.FULL_LICENSE, 25, 1, "HOST-STAND-IN",
                new Date(1577836800000L)));
    }

    public static LicenseManager getInstance() { return INSTANCE; }

    /** The licence of the application; null for one the host doesn't run. */
    public License getLicense(String applicationKey) { return licenses.get(applicationKey); }
}

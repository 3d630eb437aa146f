// Stand-in for the outside licence service's API.
package com.zaldaria.plm.api;

import java.util.Collection;

public interface PluginLicensing {

    LicensingPeriod getPeriod();

    Collection<License> getCurrentLicenses();
}

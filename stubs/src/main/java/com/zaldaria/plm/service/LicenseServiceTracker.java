// Stand-in for the outside licence service: the service is there and always refuses.
package com.zaldaria.plm.service;

import com.zaldaria.plm.api.License;
import com.zaldaria.plm.api.LicensingPeriod;
import com.zaldaria.plm.api.LicensingState;
import com.zaldaria.plm.api.PluginLicenseService;
import com.zaldaria.plm.api.PluginLicensing;

import java.util.Collection;
import java.util.Collections;

/**
 * Tracks the licence service. No licence can be had here: nothing (key, setting, property or date)
 * changes the answers below.
 */
public class LicenseServiceTracker {

    private static final PluginLicenseService REFUSING_SERVICE = new PluginLicenseService() {
        public PluginLicensing getPluginLicensing() {
            return new PluginLicensing() {
                public LicensingPeriod getPeriod() {
                    return new LicensingPeriod() {
                        public LicensingState getState() {
                            return LicensingState.UNLICENSED;
                        }
                    };
                }

                public Collection<License> getCurrentLicenses() {
                    return Collections.emptyList();
                }
            };
        }
    };

    public boolean isLicensed() {
        return false;
    }

    public boolean isServicePresent() {
        return true;
    }

    /**
     * @return a service that reports UNLICENSED and holds no licences
     */
    public Object getPluginLicenseService() {
        return REFUSING_SERVICE;
    }
}

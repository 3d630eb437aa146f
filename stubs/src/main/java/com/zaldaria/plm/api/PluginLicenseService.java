// Stand-in for the outside licence service's API.
package com.zaldaria.plm.api;

public interface PluginLicenseService {

    PluginLicensing getPluginLicensing();
}

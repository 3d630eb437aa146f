// Stand-in for the outside licence service's API.
package com.zaldaria.plm.api;

public enum LicensingState {
    UNLICENSED,
    LICENSED,
    EXPIRING,
    IN_GRACE,
    EXPIRED
}

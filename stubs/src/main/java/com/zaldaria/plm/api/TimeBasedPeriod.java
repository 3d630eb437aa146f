// Stand-in for the outside licence service's API.
package com.zaldaria.plm.api;

import java.util.Date;

public interface TimeBasedPeriod extends LicensingPeriod {

    Date getExpiry();

    int getGraceDays();
}

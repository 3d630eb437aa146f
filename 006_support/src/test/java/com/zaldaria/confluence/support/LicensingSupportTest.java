/*
 * Checks that a default LicenseServiceTracker refuses and that the unlicensed notice is written
 * only once per LicensingSupport.
 */
package com.zaldaria.confluence.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldaria.plm.service.LicenseServiceTracker;

import org.junit.Test;

public class LicensingSupportTest {

    @Test
    public void refusesAndShowsTheNoticeOnce() {
        LicensingSupport support = new LicensingSupport(new LicenseServiceTracker());
        LicenseStatus first = support.getLicenseStatusDialogOnce();
        assertFalse(first.isLicensed());
        assertEquals(LicenseStatus.UNLICENSED_NOTICE, first.toString());
        // Writing the same status a second time gives "".
        assertEquals("", first.toString());

        support.forceLicenseCheck();
        LicenseStatus later = support.getLicenseStatusDialogOnce();
        assertFalse(later.isLicensed());
        // The notice flag is shared by the support, so a status fetched after a fresh check still
        // gives "".
        assertEquals("", later.toString());
    }
}

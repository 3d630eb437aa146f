package com.zaldaria.confluence.support;

import com.zaldaria.plm.service.LicenseServiceTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers a plug-in's licence questions from the licence service. The plug-in knows it as the
 * bean "licensingSupport". The answer is read when this is built and again on forceLicenseCheck.
 */
public class LicensingSupport {

    private final LicenseServiceTracker licenseServiceTracker;

    private volatile boolean licensed;

    /**
     * Shared by every status this hands out, so the unlicensed notice is written once per run.
     */
    private final AtomicBoolean noticeShown = new AtomicBoolean();

    public LicensingSupport(LicenseServiceTracker licenseServiceTracker) {
        this.licenseServiceTracker = licenseServiceTracker;
        forceLicenseCheck();
    }

    /**
     * Asks the licence service again.
     */
    public void forceLicenseCheck() {
        licensed = licenseServiceTracker.isLicensed();
    }

    /**
     * @return the current status; asking for it does not use up the notice, writing it out does
     */
    public LicenseStatus getLicenseStatusDialogOnce() {
        return new LicenseStatus(licensed, noticeShown);
    }
}

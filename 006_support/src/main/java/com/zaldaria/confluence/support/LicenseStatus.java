package com.zaldaria.confluence.support;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The licence status handed to a plug-in's macros, actions and conditions. Its string form is put
 * in front of a macro's output: the unlicensed notice the first time any status of its
 * LicensingSupport is written out, and "" after that and whenever licensed.
 */
public class LicenseStatus {

    static final String UNLICENSED_NOTICE =
            "<div class=\"aui-message aui-message-warning license-notice\">This add-on has no valid licence.</div>";

    private final boolean licensed;
    private final AtomicBoolean noticeShown;

    LicenseStatus(boolean licensed, AtomicBoolean noticeShown) {
        this.licensed = licensed;
        this.noticeShown = noticeShown;
    }

    public boolean isLicensed() {
        return licensed;
    }

    @Override
    public String toString() {
        // Only the first writer gets the notice, so it shows once even across threads.
        return !licensed && noticeShown.compareAndSet(false, true) ? UNLICENSED_NOTICE : "";
    }
}

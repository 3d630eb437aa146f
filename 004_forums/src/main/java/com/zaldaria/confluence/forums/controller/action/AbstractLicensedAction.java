/*
 * Base for forum actions that expose license state. Both license getters ask the injected
 * licensing support for its status on every call, and isPermitted defaults to that license check
 * so subclasses can add further conditions. The licensing support must be injected through its
 * setter before any getter runs.
 */
package com.zaldaria.confluence.forums.controller.action;

import com.zaldaria.confluence.forums.controller.action.licensing.Licensed;
import com.zaldaria.confluence.support.LicenseStatus;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.ParameterSafe;

public abstract class AbstractLicensedAction extends ConfluenceActionSupport implements Licensed {
    private LicensingSupport licensingSupport;

    @Override
    @ParameterSafe
    public boolean isLicensed() {
        return licensingSupport.getLicenseStatusDialogOnce().isLicensed();
    }

    @Override
    @ParameterSafe
    public LicenseStatus getLicenseStatus() {
        return licensingSupport.getLicenseStatusDialogOnce();
    }

    @ParameterSafe
    public boolean isPermitted() {
        // Subclasses narrow this rule; here permission means only a valid license.
        return isLicensed();
    }

    @ParameterSafe
    public void setLicensingSupport(LicensingSupport licensingSupport) {
        this.licensingSupport = licensingSupport;
    }
}

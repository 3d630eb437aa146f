/*
 * Base for forum actions that gate access on the plugin license. Every license query goes through
 * the injected LicensingSupport, so setLicensingSupport must run before isLicensed,
 * getLicenseStatus or isPermitted.
 */
package com.zaldaria.confluence.forums.controller.action.licensing;

import com.zaldaria.confluence.support.LicenseStatus;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.ParameterSafe;

public abstract class LicensedAction extends ConfluenceActionSupport implements Licensed {

    private LicensingSupport licensingSupport;

    /**
     * {@inheritDoc}
     */
    public
    @ParameterSafe
    boolean isLicensed()
    {
        // Reads the same status object that getLicenseStatus returns and reduces it to its
        // licensed flag.
        return licensingSupport.getLicenseStatusDialogOnce().isLicensed();
    }

    /**
     * {@inheritDoc}
     */
    public
    @ParameterSafe
    LicenseStatus getLicenseStatus()
    {
        return licensingSupport.getLicenseStatusDialogOnce();
    }

    /**
     * @return whether the action is permitted
     */
    @ParameterSafe
    public boolean isPermitted()
    {
        // Permission here means licensing only, and no user rights are checked.
        return isLicensed();
    }

    @ParameterSafe
    public void setLicensingSupport(LicensingSupport licensingSupport)
    {
        this.licensingSupport = licensingSupport;
    }
}

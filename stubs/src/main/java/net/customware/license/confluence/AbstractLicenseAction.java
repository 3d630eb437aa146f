// Stand-in for outside code that isn't served: the licence library's base of a plug-in's licence
// page. It always refuses: no licence key is ever installed.
package net.customware.license.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public abstract class AbstractLicenseAction extends ConfluenceActionSupport {
    private String licenseKey;

    /** The licence key posted by the page's form. */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /** Shows the licence page; a posted key goes to doInstall. */
    public String execute() {
        if (licenseKey != null && licenseKey.trim().length() > 0) {
            return doInstall();
        }
        return SUCCESS;
    }

    /** Refuses every key. */
    protected String doInstall() {
        addActionError("The licence key was refused.");
        return ERROR;
    }

    /** There is never an installed licence to remove. */
    protected String doUninstall() {
        addActionError("No licence is installed.");
        return ERROR;
    }
}

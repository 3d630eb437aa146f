/*
 * Wraps each macro run in a licence check. execute prefixes the licence status's string form to
 * the subclass's output, and turns XHTML failures from that output into macro execution failures.
 */
package com.zaldaria.confluence.forums.view.macros;

import com.zaldaria.confluence.forums.controller.action.licensing.Licensed;
import com.zaldaria.confluence.support.LicenseStatus;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractLicensedMacro implements Licensed, Macro {

    private LicensingSupport licensingSupport;

    public AbstractLicensedMacro(@Qualifier("licensingSupport") LicensingSupport licensingSupport) {
        this.licensingSupport = licensingSupport;
    }

    @Override
    public boolean isLicensed() {
        // Each call asks the licensing support afresh; neither isLicensed nor getLicenseStatus
        // keeps the status between calls.
        return licensingSupport.getLicenseStatusDialogOnce().isLicensed();
    }

    @Override
    public LicenseStatus getLicenseStatus() {
        return licensingSupport.getLicenseStatusDialogOnce();
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext context) throws MacroExecutionException {
        try {
            // The status is concatenated first, so its string form always precedes the macro's own
            // markup, and a null status would print as "null".
            return getLicenseStatus() + executeInternal(params, body, context);
        } catch (XhtmlException e) {
            throw new MacroExecutionException(e);
        }
    }

    public abstract String executeInternal(Map<String, String> parameters, String body, ConversionContext context)
        throws MacroExecutionException, XhtmlException;

}

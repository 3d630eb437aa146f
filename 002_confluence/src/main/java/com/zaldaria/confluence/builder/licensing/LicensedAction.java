/*
 * Base action whose isPermitted reports whether the EULA was accepted, taken from
 * EulaManager.getInstance().getEula().
 */
package com.zaldaria.confluence.builder.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;

public abstract class LicensedAction extends ConfluenceActionSupport {

    public boolean isPermitted() {
        return EulaManager.getInstance().getEula();
    }
}

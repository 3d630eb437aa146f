/*
 * Space-action counterpart of LicensedAction: isPermitted returns the EULA acceptance flag from
 * EulaManager.getInstance().
 */
package com.zaldaria.confluence.builder.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public abstract class LicensedSpaceAction extends AbstractSpaceAction {
	
	public boolean isPermitted() {
		return EulaManager.getInstance().getEula();
	}
}

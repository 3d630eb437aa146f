/*
 * Base macro whose isLicensed throws a MacroException unless EulaManager.getInstance().getEula()
 * reports the EULA accepted; BuilderMacro overrides it to replace the message.
 */
package com.zaldaria.confluence.builder.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

public abstract class LicensedMacro extends BaseMacro {

	protected void isLicensed() throws MacroException {
		if (!EulaManager.getInstance().getEula())
			throw new MacroException("Not licensed!");
	}
}

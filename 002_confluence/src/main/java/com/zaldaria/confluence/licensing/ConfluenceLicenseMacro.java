/*
 * Subclasses call isLicensed to stop with a MacroException whenever the helper reports no valid
 * license.
 */
package com.zaldaria.confluence.licensing;

import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

public abstract class ConfluenceLicenseMacro extends BaseMacro 
{	
	protected void isLicensed() throws MacroException
	{
		if(!ConfluenceLicenseHelper.isLicensed())
		{
			throw new MacroException("Builder not licensed!");
		}
	}	
	
}

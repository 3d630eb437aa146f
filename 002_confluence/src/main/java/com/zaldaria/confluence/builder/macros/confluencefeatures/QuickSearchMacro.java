/*
 * Only the Velocity template path is supplied here; all other behaviour is inherited from
 * BuilderVelocityMacro.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderVelocityMacro;

public class QuickSearchMacro extends BuilderVelocityMacro
{
	public String getVelocityFilename()
	{
		return "templates/builder/macros/quick-search.vm";
	}
}

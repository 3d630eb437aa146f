/*
 * Velocity macro whose output comes entirely from the addedby.vm template.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderVelocityMacro;

public class AddedByMacro extends BuilderVelocityMacro {
	
	@Override
	public String getVelocityFilename() {
		
		return "/templates/builder/macros/addedby.vm";
	}
}

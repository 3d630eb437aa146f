/*
 * Velocity macro whose output comes entirely from the children.vm template.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.BuilderVelocityMacro;

public class ChildrenMacro extends BuilderVelocityMacro {

	@Override
	public String getVelocityFilename() {
		return "/templates/builder/macros/children.vm";
	}

}

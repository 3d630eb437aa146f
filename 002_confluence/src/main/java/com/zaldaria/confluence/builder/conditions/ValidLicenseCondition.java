/*
 * Lets the web item show only when the license helper reports a valid license; init ignores its
 * parameters and the context is never read.
 */
package com.zaldaria.confluence.builder.conditions;

import com.zaldaria.confluence.licensing.ConfluenceLicenseHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class ValidLicenseCondition implements Condition 
{

	public void init(Map params) throws PluginParseException 
	{
	}
	
	
	public boolean shouldDisplay(Map context) 
	{		
		return ConfluenceLicenseHelper.isLicensed();
		
	}

}

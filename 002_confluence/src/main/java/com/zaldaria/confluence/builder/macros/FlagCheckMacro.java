/*
 * Base for macros that show or hide content according to named boolean flags; checkFlags combines
 * a "flag" list that needs one true flag with a "notflag" list that must have none.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public abstract class FlagCheckMacro extends BuilderMacro {
	protected UserAccessor userAccessor;

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    protected boolean hasFlags(String flags, RenderContext renderContext) {
    	boolean valid = false;
    	// Splits on a comma followed by any number of spaces, so "a, b" gives a and b, while
    	// spaces before a comma stay part of the name.
    	String[] flagNames = flags.split(", *");
    	for (int i=0;i<flagNames.length;i++) {
    		String flag = "zaldaria.builder.flags."+flagNames[i];
    		// Each flag is read from builder data, then the HTTP session, then the logged-in
    		// user's property set; the first non-null source decides, even when its value is
    		// false.
    		Object value = BuilderUtils.getBuilderData(renderContext, flag);
    		if (value==null) {
    			value = BuilderUtils.getFromHttpSession(renderContext, flag);
    			if (value==null && getRemoteUser()!=null) {
    	    		PropertySet propertySet = userAccessor.getPropertySet(getRemoteUser());
    	    		if (propertySet!=null) {
    	    			value = propertySet.getBoolean(flag);
    	    		}
    			}
    		}
    		// Only a Boolean true counts, and the loop stops at the first one, so the list acts as
    		// an OR.
    		if (value instanceof Boolean) {
    			if ((Boolean)value) {
    				valid = true;
    				break;
    			}
    		}
    	}
    	return valid;
    }

    protected boolean checkFlags(Map parameters, RenderContext renderContext) {
    	String hasFlags = (String)parameters.get("flag");
    	String notFlags = (String)parameters.get("notflag");
        // Both lists must pass: flag=a with notflag=b passes only when a is true and b is not; a
        // missing parameter counts as passing.
        return (hasFlags==null || hasFlags(hasFlags, renderContext)) && (notFlags==null || !hasFlags(notFlags, renderContext));
    }
}

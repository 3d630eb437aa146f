/*
 * Web-item condition that shows a registered item only while the plugin is licensed. Each
 * shouldDisplay call forces a fresh license check on the LicensingSupport given at construction,
 * then reads the resulting status.
 */
package com.zaldaria.confluence.forums.controller.action.licensing;

import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.TransactionException;

/**
 * Condition for checking licensing of registered items
 */
public class LicensedItemCondition implements Condition {

    private LicensingSupport licensingSupport;

    public LicensedItemCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport)
    {
        this.licensingSupport = licensingSupport;
    }

    @Override
    public void init(Map<String, String> paramMap) throws PluginParseException
    {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> moduleParamMap)
    {
    	// A TransactionException during the check or the status read hides the item instead of
    	// failing the render, while other exceptions propagate.
    	try {
    		licensingSupport.forceLicenseCheck();
    		return licensingSupport.getLicenseStatusDialogOnce().isLicensed();
    	}catch (TransactionException te) {
    		return false;
    	}

    }
}

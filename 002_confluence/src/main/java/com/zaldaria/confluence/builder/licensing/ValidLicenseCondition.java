/*
 * Web condition that shows its item only while EulaManager.getInstance().getEula() reports the
 * EULA accepted; init ignores its parameters and shouldDisplay ignores its context map.
 */
package com.zaldaria.confluence.builder.licensing;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class ValidLicenseCondition implements Condition {

    public void init(Map map) throws PluginParseException {
        // do nothing
    }

    public boolean shouldDisplay(Map map) {
        return EulaManager.getInstance().getEula();
    }
}

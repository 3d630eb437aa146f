/*
 * Web condition that shows its item only while EulaManager reports the agreement as accepted; init
 * ignores its context.
 */
package com.zaldaria.confluence.builder.conditions;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class ValidEulaCondition implements Condition {

    public void init(Map context) throws PluginParseException {
    }

    public boolean shouldDisplay(Map context) {
        return EulaManager.getInstance().getEula();
    }

}

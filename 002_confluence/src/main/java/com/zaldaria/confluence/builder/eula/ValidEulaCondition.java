/*
 * Shows its web item only when EulaManager reports the EULA accepted; with no stored answer it
 * stays hidden.
 */
package com.zaldaria.confluence.builder.eula;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class ValidEulaCondition implements Condition {

    public void init(Map map) throws PluginParseException {}

    public boolean shouldDisplay(Map map) {
        return EulaManager.getInstance().getEula();
    }

}

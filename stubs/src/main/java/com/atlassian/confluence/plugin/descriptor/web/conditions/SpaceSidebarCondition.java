// Stand-in for the host: shows a web item only in a space's sidebar, i.e. where the context has a space.
package com.atlassian.confluence.plugin.descriptor.web.conditions;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

public class SpaceSidebarCondition implements Condition {
    public void init(Map<String, String> params) throws PluginParseException {
    }

    /** True when the context holds a Space under "space". */
    public boolean shouldDisplay(Map<String, Object> context) {
        return context != null && context.get("space") instanceof Space;
    }
}

/*
 * Forum space sidebar condition that adds no logic and leaves every display decision to the
 * inherited Confluence check.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.atlassian.confluence.plugin.descriptor.web.conditions.SpaceSidebarCondition;

import java.util.Map;

/**
 * Confluence space sidebar condition
 */
public class SpaceSidebarForumCondition extends SpaceSidebarCondition {

    @Override
    public boolean shouldDisplay( final Map map ) {
        // Passes the context map through unchanged.
        return super.shouldDisplay( map );
    }
}

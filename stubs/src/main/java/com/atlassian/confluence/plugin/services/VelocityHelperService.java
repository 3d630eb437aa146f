// Stand-in for the host: renders Velocity templates and Velocity text for plug-ins.
package com.atlassian.confluence.plugin.services;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

public class VelocityHelperService {
    /** Renders the template at that class-path location. */
    public String getRenderedTemplate(String templatePath, Map<String, Object> context) {
        return VelocityUtils.getRenderedTemplate(templatePath, context);
    }

    /** Renders the given Velocity text. */
    public String getRenderedContent(String templateContent, Map<String, Object> context) {
        return VelocityUtils.getRenderedContent(templateContent, context);
    }
}

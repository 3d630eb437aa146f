/*
 * Renders a Velocity template in two steps: resolveTemplate captures the template path, and
 * withContext builds the context from a VelocityContextBuilder and returns the rendered output as
 * a string.
 */
package com.zaldaria.confluence.forums.view.macros.velocity;

import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import org.springframework.stereotype.Component;

@Component
public class VelocityTemplateResolver {

    /**
     * Only stores the path; the template is not loaded until withContext is called.
     */
    public VelocityTemplateRenderer resolveTemplate(String templatePath) {
        return new VelocityTemplateRenderer(templatePath);
    }

    public static class VelocityTemplateRenderer {

        private final String templatePath;

        private VelocityTemplateRenderer(String templatePath) {
            this.templatePath = templatePath;
        }

        public String withContext(VelocityContextBuilder contextBuilder) {
            // The context is built at render time, so it reflects the builder's entries as they
            // are at this call.
            return VelocityUtils.getRenderedTemplate(templatePath, contextBuilder.build());
        }

    }

}

/*
 * Fills a blueprint context with a rendered Velocity fragment. Every entry already in the
 * blueprint context is copied into a Velocity context, and a template is chosen from the
 * configuration option. The rendered text is then stored under the "context" key on the same
 * blueprint context object that is returned.
 */
package com.zaldaria.confluence.forums.view.blueprint;

import com.zaldaria.confluence.forums.view.macros.velocity.VelocityTemplateResolver;
import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.AbstractBlueprintContextProvider;
import com.atlassian.confluence.plugins.createcontent.api.contextproviders.BlueprintContext;

public class BluePrintContextProvider extends AbstractBlueprintContextProvider {
    public static final String ROOT_PAGE               = "rootPage";
    public static final String TITLE                   = "title";
    public static final String CONFIGURATION_OPTION    = "configurationOption";
    public static final String CONTEXT                 = "context";
    public static final String DEFAULT                 = "default";

    private final VelocityTemplateResolver velocityTemplateResolver;

    public BluePrintContextProvider(VelocityTemplateResolver velocityTemplateResolver) {
        this.velocityTemplateResolver = velocityTemplateResolver;
    }

    @Override
    protected BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext) {
        VelocityContextBuilder velocityContextBuilder = VelocityContextBuilder.contextBuilder();
        // Copies all blueprint entries so the template sees the same keys and values the blueprint
        // was given.
        for (String key : blueprintContext.getMap().keySet()) {
            Object o = blueprintContext.get(key);
            velocityContextBuilder.put(key, o);
        }

        // The configuration option is cast to String, so a non-string value there throws
        // ClassCastException before anything is rendered.
        VelocityTemplateResolver.VelocityTemplateRenderer velocityTemplateRenderer = velocityTemplateResolver.resolveTemplate(getRenderedTemplateLocation((String)blueprintContext.get(CONFIGURATION_OPTION)));
        String context = velocityTemplateRenderer.withContext(velocityContextBuilder);
        blueprintContext.put(CONTEXT, context);

        return blueprintContext;
    }

    public String getRenderedTemplateLocation(String configurationOption) {
        // Only the exact, case-sensitive value "default" picks the default template; null,
        // "Default" or any other value falls back to blueprint.vm.
        if (configurationOption != null && configurationOption.equals(DEFAULT)) {
            return "forum/templates/vm/blueprint-default.vm";
        }
        else return "forum/templates/vm/blueprint.vm";
    }
}

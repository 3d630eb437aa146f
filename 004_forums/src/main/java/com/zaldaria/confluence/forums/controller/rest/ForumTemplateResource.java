/*
 * Lists page templates whose names contain a search text, ignoring case. It merges the global
 * templates with those of the given space and returns id and name pairs.
 */
package com.zaldaria.confluence.forums.controller.rest;

import com.zaldaria.confluence.forums.view.beans.template.TemplateView;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("/template")
@Produces({MediaType.APPLICATION_JSON})
public class ForumTemplateResource {

    private final PageTemplateManager templateManager;
    private final SpaceManager spaceManager;

    @Inject
    public ForumTemplateResource(@ComponentImport PageTemplateManager templateManager,
                                 @ComponentImport SpaceManager spaceManager) {
        this.templateManager = templateManager;
        this.spaceManager = spaceManager;
    }

    @GET
    public Response getStickyStatus(@QueryParam("templateName") String templateName, @QueryParam("spaceKey") String spaceKey) {

        Space space = spaceManager.getSpace(spaceKey);

        List<PageTemplate> templates = templateManager.getGlobalPageTemplates();
        // Appends the space's templates to the global list so that one pass can filter both.
        templates.addAll(templateManager.getPageTemplates(space));

        // The set drops templates that are equal under PageTemplate's equals, so a template found
        // both globally and in the space is listed once. Output order follows the set and is not
        // stable.
        Set<PageTemplate> noDuplicateTemplates = new HashSet<>(templates);
        List<TemplateView> templateList = new ArrayList<>();

        for(PageTemplate template : noDuplicateTemplates) {
            // containsIgnoreCase is false when either text is null, so a missing templateName
            // returns an empty list, while an empty one matches every named template. For example,
            // "wiki" matches "Wiki Meeting".
            if (StringUtils.containsIgnoreCase(template.getName(), templateName)) {
                templateList.add(new TemplateView(template.getId(), template.getName()));
            }
        }

        return Response.ok(templateList).build();

    }
}

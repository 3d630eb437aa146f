/*
 * Shows a space's community forums list to a space administrator who also has view permission.
 * renderXhtmlMacroTemplate takes a default template path and picks the Velocity source. It renders
 * that source with this action and the current user in context, then converts the storage-format
 * result to view HTML for the space. A page template named for the space forums summary, looked up
 * first in the space and then globally, is used instead of the default path. The exception is a
 * template that is empty or holds only an empty declarations element.
 */
package com.zaldaria.confluence.forums.controller.action.config;

import com.zaldaria.confluence.forums.view.macros.velocity.builder.VelocityContextBuilder;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;

public class SpaceForumListAction extends SpaceAdminConfigAction {
    private static final String SPACE_COMMUNITY_FORUMS_SUMMARY = "Space community forums list";
    private static final String EMPTY_TEMPLATE = "<at:declarations/>";

    private XhtmlContent xhtmlContent;
    private PageTemplateManager templateManager;
    private VelocityHelperService velocityHelperService;

    /**
     * The checks run in order: space present, space admin, then view permission. The first failure
     * decides the result, and only the first and third add an action error.
     */
    public String spaceForumList() {
        if (noSpaceSpecified()) {
            return ERROR;
        }
        if (isNotSpaceAdmin()) {
            return ACCESS_DENIED;
        }
        if (noViewSpacePermission()) {
            return ERROR;
        }
        return SUCCESS;
    }

    public void setXhtmlContent(XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    public void setTemplateManager(PageTemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setVelocityHelperService(VelocityHelperService velocityHelperService) {
        this.velocityHelperService = velocityHelperService;
    }

    /**
     * HtmlSafe marks the converted output as HTML already, so the view does not escape it again.
     */
    @HtmlSafe
    public String renderXhtmlMacroTemplate(String xhtmlMacroStorageTemplate) throws XhtmlException, XMLStreamException {
        // The conversion context uses the space key, so the storage-to-view conversion happens in
        // this space.
        ConversionContext conversionContext = new DefaultConversionContext(new PageContext(getSpaceKey()));
        Map<String, Object> context = VelocityContextBuilder.contextBuilder(getContext()).build();
        String templateContent = getTemplateRenderedContent(xhtmlMacroStorageTemplate, context);

        return xhtmlContent.convertStorageToView(templateContent, conversionContext);
    }

    private String getTemplateRenderedContent(String defaultTemplatePath, Map<String, Object> context) {
        String pageTemplateContent = getSpaceForumListTemplateContent();

        // Whitespace is removed before comparing, so "<at:declarations />" spread over lines still
        // counts as empty and the default file template is rendered. A null content, returned when
        // no template exists, also counts as empty.
        return (!StringUtils.isEmpty(pageTemplateContent) && !EMPTY_TEMPLATE
                .equals(StringUtils.deleteWhitespace(pageTemplateContent))) ?
                velocityHelperService.getRenderedContent(pageTemplateContent, context) :
                velocityHelperService.getRenderedTemplate(defaultTemplatePath, context);
    }

    private String getSpaceForumListTemplateContent() {
        // The space template takes precedence and the global one is the fallback; when neither
        // exists the method returns null.
        PageTemplate pageTemplate = templateManager.getPageTemplate(SPACE_COMMUNITY_FORUMS_SUMMARY, getSpace());

        if (pageTemplate == null) {
            pageTemplate = templateManager.getGlobalPageTemplate(SPACE_COMMUNITY_FORUMS_SUMMARY);
        }

        return pageTemplate == null ? null : pageTemplate.getContent();
    }

    private Map<String, Object> getContext() {
        Map<String, Object> context = new HashMap<>();

        // The action itself is exposed so templates can call its methods, and the authenticated
        // user is put under both keys so either name resolves.
        context.put("action", this);
        context.put("remoteuser", getAuthenticatedUser());
        context.put("user", getAuthenticatedUser());

        return context;
    }
}

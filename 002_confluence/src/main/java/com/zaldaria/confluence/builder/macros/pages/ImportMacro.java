/*
 * Inserts the content of another page, or of a resource template, into the page being rendered.
 * After the flag check, getCEO is called with no default. If it finds no entity, parameter "0" is
 * used as a template name, resolved with the current layout id and a space key. If it finds an
 * entity, view permission is required, and importing the page being rendered is refused. The
 * content is then run through the sub-renderer unless render=false, and returned unless
 * output=false. The collaborators are supplied through the setters.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.macros.FlagCheckMacro;
import com.zaldaria.confluence.builder.resources.ResourceTemplateManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ImportMacro extends FlagCheckMacro {

    private static final Logger log = Logger.getLogger(ImportMacro.class);

    private SubRenderer subRenderer;

    private PermissionManager permissionManager;

    private ResourceTemplateManager resourceTemplateManager;

    private LayoutManager layoutManager;

    public boolean isInline() {
        return false;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        if (!checkFlags(parameters, renderContext)) {
            return "";
        }

        String content = null;

        // A null default means a missing or unresolved page name gives null here instead of the
        // current page, which sends execution down the template path.
        ContentEntityObject entity = getCEO(parameters, renderContext, null);

        if (entity == null) {
            // we've be directed at a template so dump out it's content
            String template = (String) parameters.get("0");

            if (template != null) {

                String spacekey = (String) parameters.get("space");

                // Inside a PageContext, the context's space key replaces the "space" parameter.
                // The parameter is only used outside a page.
                if (renderContext instanceof PageContext) {
                    spacekey = ((PageContext) renderContext).getSpaceKey();
                }

                content = resourceTemplateManager.getContent(template, layoutManager.getFlattenedLayout(renderContext).getLayoutId(), spacekey);
            }
        } else {

            // are we allowed to view this?
            if (!permissionManager.hasPermission(getRemoteUser(), Permission.VIEW, entity)) {
                // Thrown instead of returning empty output, so the page shows an error.
                throw new MacroException("You do not have permission to view that page");
            }

            // stop recursion
            ContentEntityObject self = null;
            if (renderContext instanceof PageContext) {
                self = ((PageContext) renderContext).getEntity();
            }

            // Compares against the entity being rendered, so a page importing itself fails before
            // its content is read.
            if (entity.equals(self)) {
                throw new MacroException("recursive page references are not permitted");
            }

            content = entity.getContent();
        }

        if (content != null && content.length() != 0) {

            // Rendering is on by default. Only the literal "false", in any case, turns it off.
            boolean render = !"false".equalsIgnoreCase((String) parameters.get("render"));

            if (render) {
                content = subRenderer.render(content, renderContext, RenderMode.suppress(256L));
            }

            // With output=false the content is still rendered when render is on, but an empty
            // string is returned.
            boolean output = !"false".equalsIgnoreCase((String) parameters.get("output"));

            if (output && content != null && content.length() != 0) {
                return content;
            }
        }

        return "";
    }

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }


    public void setResourceTemplateManager(ResourceTemplateManager resourceTemplateManager) {
        this.resourceTemplateManager = resourceTemplateManager;
    }
}

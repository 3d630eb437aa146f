/*
 * Creates a page when a page holding the macro is rendered, and renders nothing itself. After the
 * flag check, it resolves a parent ("parent" parameter, default @self) and a space, then checks
 * that the remote user may create pages there. With "once", a string property on the parent, keyed
 * by the raw title, stops any second attempt. The title gets placeholder substitution. Creation is
 * skipped if a child of the parent (or an orphaned page of the space) already has a title starting
 * with it; otherwise a free title is found by appending " 1", " 2" and so on. The new page is
 * filled from an optional resource template, saved, and added as a child of a Page parent.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.builder.macros.PermissionMacro;
import com.zaldaria.confluence.builder.resources.ResourceTemplateManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CreateChildMacro extends PermissionMacro {

    private WikiStyleRenderer wikiStyleRenderer;
    private ResourceTemplateManager resourceTemplateManager;
    private ContentPropertyManager contentPropertyManager;

    public void setResourceTemplateManager(ResourceTemplateManager resourceTemplateManager) {
        this.resourceTemplateManager = resourceTemplateManager;
    }

    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    public boolean isInline() {
        return true;
    }

    public boolean hasBody() {
        return false;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * The property key is this prefix with the page title appended.
     */
    protected static final String ONCE_PROP_PREFIX = "zaldaria-builder.create-child.once.";

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // When the flag check fails, the macro does nothing and creates no page.
        if (!checkFlags(parameters, renderContext)) {
            return "";
        }

        // Repacks the parameters into the shape getCEO reads: the parent name goes under "0", and
        // the "space" parameter is passed along. "@self" is the fallback when no parent is given.
        Map params = new HashMap();
        params.put("0", parameters.get("parent"));
        params.put("space", parameters.get("space"));
        ContentEntityObject ceo = getCEO(params, renderContext, "@self");

        Space space = null;

        // if parent is used and we found CEO, pick up space for parent
        if (ceo instanceof SpaceContentEntityObject) {
            space = ((SpaceContentEntityObject) ceo).getSpace();
        }
        // if parent not used, or was invalid, get it from context
        else if (renderContext instanceof PageContext) {
            space = spaceManager.getSpace(((PageContext) renderContext).getSpaceKey());
        }

        // if we still don't have space, check if one has been specified
        if (space == null) {
            // The "space" parameter is only used when neither the parent nor the render context
            // gave a space.
            String spacekey = (String) parameters.get("space");
            space = spaceManager.getSpace(spacekey);
        }

        // if we still don't have a space, complain
        if (space == null || ceo == null || ceo.getTitle() == null) {
            // Also fails when a space was found but no titled parent could be resolved.
            throw new MacroException("A page will only be created when rendered in an actual wiki page within a space");
        }

        // If the user lacks create permission, nothing happens and no error is shown.
        if (permissionManager.hasCreatePermission(getRemoteUser(), space, Page.class)) {

            String pageTitle = (String) parameters.get("0");

            if (pageTitle == null || pageTitle.length() == 0) {
                throw new MacroException("A page name is required");
            }

            // Only the literal "true", in any case, turns these flags on. Any other value or a
            // missing value leaves them off.
            boolean render = "true".equalsIgnoreCase((String) parameters.get("render"));

            final boolean once = "true".equalsIgnoreCase((String) parameters.get("once"));

            // The marker property lives on the parent and is keyed by the raw title, for example
            // "zaldaria-builder.create-child.once.Minutes". It is set before the page exists, so
            // a later failure such as a missing template still counts as done.
            if (once) {
                final String oncePropKey = ONCE_PROP_PREFIX + pageTitle;
                if (contentPropertyManager.getStringProperty(ceo, oncePropKey) != null) {
                    return "";
                }
                contentPropertyManager.setStringProperty(ceo, oncePropKey, "true");
            }

            // substitute things like space key, CEO title, etc
            pageTitle = substitutorFactory.create().setEntity(ceo).setSpace(space).replace(pageTitle);

            Page page = pageManager.getPage(space.getKey(), pageTitle);

            // With "once", an existing page of the same title ends the call instead of producing a
            // numbered copy.
            if (once && page != null) {
                return "";
            }

            // look for page underneath the parent with a title starting like the given page title
            if (page != null) {
                List children;

                // Children of a Page parent are compared. For a parent that is not a Page, the
                // space's orphaned (parentless) pages are compared instead.
                if (ceo != null && ceo instanceof Page) {
                    children = ((Page) ceo).getChildren();
                } else {
                    children = pageManager.getOrphanedPages(space.getKey());
                }

                if (children != null && children.size() != 0) {
                    for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                        Page child = (Page) iterator.next();
                        // This is a prefix match. If the title is "Minutes", an existing child
                        // named "Minutes 2" also counts as already created. If "Minutes" exists
                        // elsewhere in the space but not under this parent, execution goes on and
                        // a numbered title is chosen.
                        if (child.getTitle().indexOf(pageTitle) == 0) {
                            return "";
                        }
                    }
                }
            }

            // still exists, decide on a page title we can use
            int count = 0;
            // For example, if "Minutes" and "Minutes 1" exist but "Minutes 2" does not, the loop
            // ends with count 2 and the title becomes "Minutes 2".
            while (page != null) {
                page = pageManager.getPage(space.getKey(), pageTitle + " " + String.valueOf(++count));
            }

            if (count > 0) {
                pageTitle = pageTitle + " " + String.valueOf(count);
            }

            // now create page
            final Page newPage = new Page();
            newPage.setTitle(pageTitle);
            newPage.setSpace(space);

            String template = (String) parameters.get("template");

            if (template != null && template.length() != 0) {
                // The template is looked up by name, the current flattened layout's id and the
                // space key. A missing template throws, but the once marker has already been
                // stored at this point.
                String content = resourceTemplateManager.getContent(template, layoutManager.getFlattenedLayout(renderContext).getLayoutId(), space.getKey());

                if (content == null) {
                    throw new MacroException("Unable to locate content for template " + template);
                }

                newPage.setContent(content);
            }

            // The page is saved before it is attached to the parent. With no template it is saved
            // with no content set.
            pageManager.saveContentEntity(newPage, null);

            // attach to parent
            if (ceo instanceof Page) {
                ((Page) ceo).addChild(newPage);
            }

            if (render) {
                wikiStyleRenderer.convertWikiToXHtml(newPage.toPageContext(), newPage.getContent());
            }
        }

        return "";
    }
}

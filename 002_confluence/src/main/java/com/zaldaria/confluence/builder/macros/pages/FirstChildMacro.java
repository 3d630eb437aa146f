/*
 * Renders the content of a single child page. The parent comes from parameter "0", defaulting to
 * the page being rendered, and must be a Page. Its children are filtered to those the remote user
 * may view and optionally sorted. The first one is rendered in its own context. With no visible
 * children the output is empty.
 */
package com.zaldaria.confluence.builder.macros.pages;

import bucket.core.comparators.CreationDateComparator;
import bucket.core.comparators.LastModificationDateComparator;

import com.zaldaria.confluence.builder.macros.blog.PageAndCommentDateComparator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FirstChildMacro extends PagesMacro {

    private PermissionManager permissionManager;

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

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
        String pagename;

        // pagename only feeds the error message. getCEO reads the parameter map itself.
        pagename = (String) parameters.get("0");
        if (pagename == null) {
            pagename = "@self";
        }

        ContentEntityObject parent = getCEO(parameters, renderContext, "@self");

        if (parent == null || !(parent instanceof Page)) {
            throw new MacroException("Unable to locate parent: " + pagename);
        } else {

            // Filtering happens before sorting and picking, so a child the user cannot view is
            // never chosen as the first child.
            List children = permissionManager.getPermittedEntities(getRemoteUser(), Permission.VIEW, ((Page) parent).getChildren());

            if (children.size() == 0) {
                return "";
            }

            String sort = (String) parameters.get("sort");

            Object o = null;

            // "creation", "modified" and "recent" are matched case-insensitively. Any other value,
            // or none, keeps the order in which the children were returned.
            if ("creation".equalsIgnoreCase(sort)) {
                o = new CreationDateComparator();
            } else if ("modified".equalsIgnoreCase(sort)) {
                o = new LastModificationDateComparator();
            }  else if ("recent".equalsIgnoreCase(sort)) {
                o = new PageAndCommentDateComparator();
            }


            if (o != null) {
                Collections.sort(children, (Comparator) o);
            }

            Page firstChild = (Page) children.get(0);

            // The child is passed as the context, so its content is rendered as that page rather
            // than as the page holding the macro.
            return renderInContext(firstChild.getContent(), firstChild);
        }
    }
}

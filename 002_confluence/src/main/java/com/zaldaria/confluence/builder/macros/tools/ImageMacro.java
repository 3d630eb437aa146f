/*
 * Builds an inline HTML image tag whose src points at a resource served by the builder resource
 * servlet under the web app context path. The single positional parameter names the resource and
 * may carry a layout prefix. When the layout is absent or "@current", the layout id comes from the
 * LayoutManager's flattened layout for the current render context.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Renders an image tag pointing at a layout resource
 */
public class ImageMacro extends BuilderMacro {

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public String execute(Map parameters, String body, RenderContext renderContext)
            throws MacroException {

        String resource = (String) parameters.get("0");
        // A missing or empty positional parameter is rejected before any path is built.
        if (resource == null || resource.length() == 0) {
            throw new MacroException("A resource is required");
        }

        String layout = "@current";

        // "layout:x:resource" selects a resource from a specific layout
        String[] pathParts = resource.split(":");

        // Only three or more parts switch layouts: "main:x:logo.png" gives layout "main" and
        // resource "logo.png", while "a:b" has two parts and is kept whole as the resource name.
        if (pathParts.length > 2) {
            layout = pathParts[0];
            resource = pathParts[2];
        }

        // The match ignores case, so an explicit "@CURRENT:x:logo.png" also resolves to the
        // current layout.
        if ("@current".equalsIgnoreCase(layout)) {
            layout = LayoutManager.getInstance().getFlattenedLayout(renderContext).getLayoutId();
        }

        StringBuffer output = new StringBuffer();
        output.append("<img src=\"");
        output.append(bootstrapManager.getWebAppContextPath());
        output.append("/plugins/servlet/builder/resource/");
        // Both path segments are HTML-encoded, and the resource name is reused as the title
        // attribute.
        output.append(GeneralUtil.htmlEncode(layout));
        output.append("/");
        output.append(GeneralUtil.htmlEncode(resource));
        output.append("\" title=\"");
        output.append(GeneralUtil.htmlEncode(resource));
        output.append("\">");

        return output.toString();
    }
}

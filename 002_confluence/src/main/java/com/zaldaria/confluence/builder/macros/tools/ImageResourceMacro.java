/*
 * Builds an inline <img> tag whose source points at the Builder resource servlet, under
 * /plugins/servlet/builder/resource/ followed by a layout id and a resource name. The resource
 * comes from the first positional parameter and may carry a layout prefix. The placeholder layout
 * @current is replaced by the id of the layout that the injected layout manager flattens for this
 * render context. Optional tooltip and class parameters add title, alt and class attributes, and
 * every attribute value passes through the local entity encoder.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * <p>{imageresource} macro</p>
 *
 */
public class ImageResourceMacro extends BuilderMacro {
    
    //------------------------------------------------------------------------
    // Injected Components

    /** Layout manager */
    private LayoutManager layoutManager;
    
    //------------------------------------------------------------------------
    // Configuration
    
    public boolean isInline() {
        return true;
    }
    
    public boolean hasBody() {
        return false;
    }
    
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }
    
    //------------------------------------------------------------------------
    // Execute
    
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        String resource = (String)parameters.get("0");
        
        if ((resource == null) || (resource.length() == 0)) {
            // No resource specified
            throw new MacroException("A resource is required");
        }
        
        String layout = "@current";
        
        //Do we have a prefixed layout?
        String[] parts = resource.split(":");
        // Only a split into three or more pieces counts as prefixed, and the middle piece is
        // ignored. For example, mylayout::logo.png gives layout mylayout and resource logo.png,
        // while a single colon as in a:b leaves the whole string as the resource.
        if (parts.length > 2) {
            layout = parts[0];
            resource = parts[2];
        }
        
        //Is this the current layout?
        if ("@current".equalsIgnoreCase(layout)) {
            //Get the layout
            layout = layoutManager.getFlattenedLayout(renderContext).getLayoutId();
        }
        
        String tooltip = (String)parameters.get("tooltip");
        String classname = (String)parameters.get("class");
        
        //Render out the image
        StringBuffer output = new StringBuffer();
        // Each optional attribute opens by closing the previous value's quote, and the final ">
        // closes whichever attribute came last.
        output.append("<img src=\"");
        
        //Get the context path
        output.append(bootstrapManager.getWebAppContextPath());
        
        //Generate the remained of the path
        output.append("/plugins/servlet/builder/resource/");
        output.append(encodeAttribute(layout));
        output.append("/");
        output.append(encodeAttribute(resource));
        
        output.append("\" title=\"");
        // The title falls back to the resource name when no tooltip is given, but alt is written
        // only for a real tooltip.
        output.append(encodeAttribute((tooltip != null) ? tooltip : resource));
        
        if (tooltip != null) {
            output.append("\" alt=\"");
            output.append(encodeAttribute(tooltip));
        }
        
        if (classname != null) {
            output.append("\" class=\"");
            output.append(encodeAttribute(classname));
        }
        
        output.append("\">");
        
        //Done
        return output.toString();
    }
    
    /**
     * Replaces the five HTML-special characters with entities and copies everything else
     * unchanged, so a"b becomes a&quot;b; null in gives null out.
     */
    private static String encodeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * @param layoutManager
     *            New layout manager
     */
    public void setLayoutManager(LayoutManager layoutManager) {
        // Must be set before execute runs with the @current layout, since that path calls the
        // layout manager.
        this.layoutManager = layoutManager;
    }
}

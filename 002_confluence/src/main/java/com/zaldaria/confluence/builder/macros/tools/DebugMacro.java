/*
 * Renders a nested HTML list of diagnostic key/value pairs so the current render state can be
 * inspected. Up to four sections can appear, always in this order: the Builder data map kept on
 * the render context, the render context's own parameters, the servlet request attributes and the
 * HTTP session attributes. Each section is an <li> holding its own <ul>. Every entry is written as
 * a key span and a value span, separated by a non-breaking colon. The macro takes no body and
 * renders as a block.
 */
package com.zaldaria.confluence.builder.macros.tools;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;

/**
 * {debug 
 *        builder=false/true
 *        context=false/true
 *        request=false/true
 *        session=false/true}
 * 
 * Debug macro to allow Builder developers to see the current context/request etc.
 * 
 *
 */
public class DebugMacro extends BuilderMacro {
    
    public boolean isInline() {
        return false;
    }
    
    public boolean hasBody() {
        return false;
    }
    
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * Sections are appended to one buffer inside a single outer list. When every section is
     * switched off, the result is just an empty <ul></ul> pair.
     */
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        StringBuffer output = new StringBuffer();
        output.append("<ul>\n");
        
        //Get the map of data we've stored in the render
        if (!"false".equalsIgnoreCase((String)parameters.get("builder"))) {
            // The Builder section is on by default: only an explicit builder=false (any case)
            // skips it, so a missing parameter still shows it.
            Map builderData = BuilderUtils.getBuilderDataMap(renderContext);
            output.append("<li>Builder Data\n");
            output.append("<ul>\n");
            // Entries come out in whatever iteration order the stored map uses.
            Iterator iterator = builderData.entrySet().iterator();
            Map.Entry entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry)iterator.next();
                output.append("  <li>");
                output.append("<span class=\"key\">");
                output.append(entry.getKey());
                output.append("</span>");
                output.append("&nbsp;:&nbsp;");
                output.append("<span class=\"value\">");
                // StringBuffer.append(Object) writes String.valueOf of the value, so a null value
                // shows as the text null and any other value shows as its toString().
                output.append(entry.getValue());
                output.append("</span>");
                output.append("</li>\n");
            }
            output.append("</ul>\n");
            output.append("</li>\n");
        }
        
        // Unlike the Builder section, this section and the two after it are off by default. Each
        // appears only for an explicit value of true, ignoring case.
        if ("true".equalsIgnoreCase((String)parameters.get("context"))) {
            Map params = renderContext.getParams();
            
            output.append("<li>Render Context Parameters\n");
            output.append("<ul>\n");
            Iterator iterator = params.entrySet().iterator();
            Map.Entry entry;
            while (iterator.hasNext()) {
                entry = (Map.Entry)iterator.next();
                output.append("  <li>");
                output.append("<span class=\"key\">");
                output.append(entry.getKey());
                output.append("</span>");
                output.append("&nbsp;:&nbsp;");
                output.append("<span class=\"value\">");
                output.append(entry.getValue());
                output.append("</span>");
                output.append("</li>\n");
            }
            output.append("</ul>\n");
            output.append("</li>\n");
        }
        
        if ("true".equalsIgnoreCase((String)parameters.get("request"))) {
            //Get the request
            ServletRequest req = BuilderUtils.getRequest(renderContext);
            output.append("<li>Request Attributes\n");
            output.append("<ul>\n");
            Enumeration keys = req.getAttributeNames();
            String key;
            while (keys.hasMoreElements()) {
                // Each name from the enumeration is used to fetch its value again with
                // getAttribute, so keys and values stay paired.
                key = (String)keys.nextElement();
                output.append("  <li>");
                output.append("<span class=\"key\">");
                output.append(key);
                output.append("</span>");
                output.append("&nbsp;:&nbsp;");
                output.append("<span class=\"value\">");
                output.append(req.getAttribute(key));
                output.append("</span>");
                output.append("</li>\n");
            }
            output.append("</ul>\n");
            output.append("</li>\n");
        }
        
        if ("true".equalsIgnoreCase((String)parameters.get("session"))) {
            // The session is reached through the request taken from the render context, so this
            // section depends on both BuilderUtils lookups.
            HttpSession session = BuilderUtils.getHttpSession(BuilderUtils.getRequest(renderContext));
            output.append("<li>Session Attributes\n");
            output.append("<ul>\n");
            Enumeration keys = session.getAttributeNames();
            String key;
            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                output.append("  <li>");
                output.append("<span class=\"key\">");
                output.append(key);
                output.append("</span>");
                output.append("&nbsp;:&nbsp;");
                output.append("<span class=\"value\">");
                output.append(session.getAttribute(key));
                output.append("</span>");
                output.append("</li>\n");
            }
            output.append("</ul>\n");
            output.append("</li>\n");
        }
        
        // Closes the outer list opened before any section, so the markup stays balanced whatever
        // combination of sections was chosen.
        output.append("</ul>\n");
        
        return output.toString();
    }
}

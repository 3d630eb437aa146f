// Stand-in for the host: a conversion context around a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(RenderContext renderContext) { this.renderContext = renderContext; }

    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : new PageContext();
    }

    public ContentEntityObject getEntity() { return getPageContext().getEntity(); }

    public String getSpaceKey() { return getPageContext().getSpaceKey(); }

    public Object getProperty(String name) { return properties.get(name); }

    public void setProperty(String name, Object value) { properties.put(name, value); }
}

// Stand-in for the host: what a conversion of storage format knows of where it renders.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();

    ContentEntityObject getEntity();

    String getSpaceKey();

    Object getProperty(String name);

    void setProperty(String name, Object value);
}

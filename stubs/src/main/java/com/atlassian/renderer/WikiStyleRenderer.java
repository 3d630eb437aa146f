// Stand-in for the host: renders wiki markup to XHTML in a render context, in the context's mode.
package com.atlassian.renderer;

public interface WikiStyleRenderer {
    String convertWikiToXHtml(RenderContext context, String wiki);
}

// Stand-in for the host: renders markup within a render already under way.
package com.atlassian.renderer.v2;

import com.atlassian.renderer.RenderContext;

public interface SubRenderer {
    String render(String wiki, RenderContext context, RenderMode mode);

    String render(String wiki, RenderContext context);
}

// Stand-in for the host: a wiki-markup macro.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;

import java.util.Map;

public interface Macro {
    boolean isInline();

    boolean hasBody();

    RenderMode getBodyRenderMode();

    String execute(Map parameters, String body, RenderContext renderContext) throws MacroException;
}

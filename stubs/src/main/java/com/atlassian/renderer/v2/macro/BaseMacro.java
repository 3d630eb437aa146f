// Stand-in for the host: the base of wiki-markup macros.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.v2.RenderMode;

public abstract class BaseMacro implements Macro {
    public boolean isInline() { return false; }

    public boolean hasBody() { return false; }

    public RenderMode getBodyRenderMode() { return RenderMode.ALL; }
}

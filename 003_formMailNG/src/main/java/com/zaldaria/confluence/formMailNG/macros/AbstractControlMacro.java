/*
 * Shared base for the form-control macros: by default every subclass is inline and bodiless, and
 * its body is not rendered. It also holds render modes that subclasses pass to the sub-renderer.
 */
package com.zaldaria.confluence.formMailNG.macros;

import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;

public abstract class AbstractControlMacro extends BaseMacro {
	
	protected static final RenderMode NO_RENDER = RenderMode.NO_RENDER;
    protected static final RenderMode NO_FIRST_PARA = RenderMode.suppress( 256L );
    protected static final RenderMode MACROS_ONLY = RenderMode.allow( 4L );

	public boolean isInline() { return true; }
	public boolean hasBody() { return false; }
	public RenderMode getBodyRenderMode() { return NO_RENDER; }

}

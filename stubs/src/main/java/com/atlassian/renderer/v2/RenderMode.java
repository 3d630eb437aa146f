// Stand-in for the host: which parts of wiki markup a render handles, as flags.
package com.atlassian.renderer.v2;

public class RenderMode {
    public static final long F_FIRST_PARA = 256L;
    public static final long F_MACROS = 4L;
    public static final long F_ALL = 0xFFFFL;

    public static final RenderMode ALL = new RenderMode(F_ALL);
    public static final RenderMode NO_RENDER = new RenderMode(0L);
    /** Plain text with its paragraphs, no macros. */
    public static final RenderMode SIMPLE_TEXT = new RenderMode(F_FIRST_PARA);

    private final long flags;

    private RenderMode(long flags) { this.flags = flags; }

    public static RenderMode allow(long flags) { return new RenderMode(flags); }

    public static RenderMode suppress(long flags) { return new RenderMode(F_ALL & ~flags); }

    public boolean renderMacros() { return (flags & F_MACROS) != 0; }

    public boolean renderNothing() { return flags == 0; }
}

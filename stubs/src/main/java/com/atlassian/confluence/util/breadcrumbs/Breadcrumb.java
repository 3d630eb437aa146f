// Stand-in for the host: one step of the trail above a screen, linking to its target.
package com.atlassian.confluence.util.breadcrumbs;

public interface Breadcrumb {
    /** The title, or a text key the page resolves. */
    String getTitle();

    /** The path (under the context path) it links to; null when it doesn't link. */
    String getTarget();

    /** The step above it; null at the top. */
    Breadcrumb getParent();
}

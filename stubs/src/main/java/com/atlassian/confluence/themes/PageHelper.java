// Stand-in for the host: the helper of screens that show one page or blog post.
package com.atlassian.confluence.themes;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class PageHelper extends GlobalHelper {
    public PageHelper(ConfluenceActionSupport action) { super(action); }
}

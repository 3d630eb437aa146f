// Stand-in for the host: an action about one page or blog post, which the screen's helper asks for it.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);
}

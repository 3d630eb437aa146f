package com.zaldaria.confluence.forums.controller.filter.resolver;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.util.GeneralUtil;

import org.springframework.stereotype.Component;

/**
 * Request locked page action port resolver.
 *
 */
@Component
public class RequestActionResolver
{
    /**
     * The text replaced in the id-based page URL to switch it to another action.
     */
    private static final String VIEW_ACTION = "viewpage.action";
    private static final String VIEW_LOCKED_ACTION = "viewlockedpage.action";

    /**
     * Resolve virtual {@code viewlockedpage} virtual action path for specified forum page. 
     * 
     * @param page the forum page
     * @param contextPath the request context path
     * 
     * @return resolved {@code viewlockedpage} virtual action path
     */
    public String resolveViewLockedPageActionUrl(AbstractPage page, String contextPath) {
        // The viewlockedpage action is fixed here, independent of any filter init param.
        return resolveLockedPageActionUrl(page, contextPath, VIEW_LOCKED_ACTION);
    }

    /**
     * Resolve locked action path for specified forum page.
     * 
     * @param page the forum page
     * @param contextPath the request context path
     * @param lockedAction the locked action replacing the view action
     * 
     * @return resolved locked page virtual action path
     */
    public String resolveLockedPageActionUrl(AbstractPage page, String contextPath, String lockedAction)
    {
        // Every occurrence of viewpage.action is swapped for the given action. A URL without it
        // comes back unchanged apart from the context path prefix. For example,
        // "/pages/viewpage.action?pageId=42" with context "/wiki" and "viewlockedpage.action"
        // gives "/wiki/pages/viewlockedpage.action?pageId=42".
        String pageViewActionUrl = GeneralUtil.getIdBasedPageUrl(page);
        final String newActionUrl = pageViewActionUrl.replace(VIEW_ACTION, lockedAction);
        return contextPath + newActionUrl;
    }
}

package com.zaldaria.confluence.forums.controller.filter;

import com.zaldaria.confluence.forums.controller.filter.resolver.RequestActionResolver;
import com.zaldaria.confluence.forums.controller.filter.resolver.RequestPageResolver;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.AbstractPage;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet filter for handling view hidden forum pages requests. In this filter requests handed
 * to Confluence view pages actions is redirected to locked pages actions.
 *
 */
public class ViewLockedPageServletFilter extends AbstractLockedPageServletFilter
{
    /**
     * Creates a new {@link ViewLockedPageServletFilter} instance.
     * 
     * @param forumManager the forum manager service instance
     * @param requestPageResolver the page resolver for request and page objects
     * @param requestActionResolver the locked page action resolver for request and page objects
     */
    public ViewLockedPageServletFilter(
            ForumManager forumManager,
            RequestPageResolver requestPageResolver,
            RequestActionResolver requestActionResolver)
    {
        super(forumManager, requestPageResolver, requestActionResolver);
    }

    /*
     * (non-Javadoc)
     * @see com.zaldaria.confluence.forums.controller.filter.AbstractLockedPageServletFilter#doFilterLockedPage(javax.servlet.http.HttpServletResponse, com.atlassian.confluence.pages.AbstractPage, java.lang.String)
     */
    @Override
    protected boolean doFilterLockedPage(
            final HttpServletResponse response,
            final AbstractPage page,
            final String contextPath
    ) throws IOException
    {
        // The URL is built from the locked-action init param, so this relies on the base init
        // having run.
        String redirectActionPath = getLockedPageActionPath(page, contextPath);
        // A blank path cannot be redirected to, so the request falls back to normal processing.
        if (StringUtils.isNotBlank(redirectActionPath)) 
        {
            response.sendRedirect(redirectActionPath);
            return true;
        }
        // Returning false lets the base filter continue the chain and serve the page normally.
        return false;
    }
}

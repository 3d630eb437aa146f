/*
 * Removes forum properties from the page a request targets when that page is a forum, then passes
 * the request on. The page is found by the request page resolver, from the pageId parameter first
 * and from the path info otherwise, and is loaded again by id as a Page before the forum check.
 * Requests that are not HTTP, or whose page cannot be resolved, go straight down the chain
 * unchanged.
 */
package com.zaldaria.confluence.forums.controller.filter;

import com.zaldaria.confluence.forums.controller.filter.resolver.RequestPageResolver;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@link Filter} implementation for handling forum removals in Confluence. 
 * 
 *  
 */
public class DeleteForumServletFilter implements Filter
{
    private ForumManager forumManager;
    private PageManager pageManager;
    private PageStatusManager pageStatusManager;
    private RequestPageResolver requestPageResolver;

    /**
     * Create new {@link DeleteForumServletFilter} filter instance. 
     * 
     * @param forumManager the forum manager service instance
     * @param pageManager the Confluence page manager
     * @param pageStatusManager the page status manager
     * @param requestPageResolver the page resolver for request and page objects
     */
    public DeleteForumServletFilter(ForumManager forumManager, PageManager pageManager,
            PageStatusManager pageStatusManager, RequestPageResolver requestPageResolver)
    {
        this.requestPageResolver = requestPageResolver;
        this.forumManager = forumManager;
        this.pageManager = pageManager;
        this.pageStatusManager = pageStatusManager;
    }

    /**
     * Reads no init parameters, so the filter needs no configuration.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException
    {
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse)
        {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            // Null when neither a numeric pageId parameter nor a path converter yields a page, so
            // the null check below is needed.
            AbstractPage abstractPage = requestPageResolver.resolvePage(request);
            if (abstractPage != null)
            {
                // Looks the page up again by its id, so that a Page rather than the resolved
                // AbstractPage goes to the forum check and the property removal.
                Page page = pageManager.getPage(abstractPage.getId());
                if (forumManager.isForum(page))
                {
                    // page has all properties before remove operation
                    pageStatusManager.removeAllForumProperties(page);
                }
            }
        }
        // Sits outside the branch so that every request continues down the chain, and it runs only
        // after any property removal has finished.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    @Override
    public void destroy()
    {
        forumManager = null;
        pageManager = null;
        requestPageResolver = null;
        pageStatusManager = null;
    }

}

package com.zaldaria.confluence.forums.controller.filter;

import com.zaldaria.confluence.forums.controller.filter.resolver.RequestActionResolver;
import com.zaldaria.confluence.forums.controller.filter.resolver.RequestPageResolver;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.AbstractPage;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Base servlet filter for handling requests to locked pages.
 *
 */
public abstract class AbstractLockedPageServletFilter implements Filter
{
    /**
     * Filter init param name for locked action.
     */
    public final static String LOCKED_ACTION = "locked-action";

    private String lockedAction;

    private ForumManager forumManager;
    private RequestPageResolver requestPageResolver;
    private RequestActionResolver requestActionResolver;

    /**
     * Creates a new {@link AbstractLockedPageServletFilter} instance. 
     * 
     * @param forumManager the forum manager service instance
     * @param requestPageResolver the page resolver for request and page objects
     * @param requestActionResolver the locked page action resolver for request and page objects
     */
    public AbstractLockedPageServletFilter(
            ForumManager forumManager,
            RequestPageResolver requestPageResolver,
            RequestActionResolver requestActionResolver)
    {
        this.forumManager = forumManager;
        this.requestPageResolver = requestPageResolver;
        this.requestActionResolver = requestActionResolver;
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig)
    {
        // A missing or blank locked-action init param fails filter startup here, rather than
        // producing broken redirect URLs on the first locked request.
        lockedAction = filterConfig.getInitParameter(LOCKED_ACTION);
        if (StringUtils.isBlank(lockedAction))
        {
            throw new IllegalArgumentException("Locked action name missing (init param '" + LOCKED_ACTION + "')");
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException
    {
        boolean lockedPageFilterChain = false;
        // Non-HTTP requests are never checked for locking and always pass straight down the chain.
        if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) 
        {
            HttpServletRequest request = (HttpServletRequest) servletRequest;
            HttpServletResponse response = (HttpServletResponse) servletResponse;
            
            String contextPath = request.getContextPath();

            // The resolver returns null when no page can be found, and that null is passed on to
            // isPageLocked unchanged.
            AbstractPage page = requestPageResolver.resolvePage(request);
            if (forumManager.isPageLocked(page))
            {
                // The subclass decides whether it has fully answered the request. Only a true
                // result stops the chain.
                lockedPageFilterChain = doFilterLockedPage(response, page, contextPath);
            }
        }

        // Once a subclass has sent a redirect the response is committed, so the chain is skipped
        // to keep later filters and the action from writing to it.
        if (!lockedPageFilterChain)
        {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Perform filtering for locked pages.
     * 
     * @param response the servlet response
     * @param page the locked page
     * @param contextPath the request context path
     * 
     * @return {@code true} if the locked page request was handled and does not 
     *         need any more filtering, {@code false} otherwise
     * 
     * @throws IOException if an I/O error occurs
     */
    protected abstract boolean doFilterLockedPage(HttpServletResponse response, AbstractPage page, String contextPath) throws IOException;

    /*
     * (non-Javadoc)
     * @see javax.servlet.Filter#destroy()
     */
    @Override
    public void destroy()
    {
        // Drops the service references. The filter must not receive requests after destroy, since
        // the resolvers and manager are then null.
        requestPageResolver = null;
        requestActionResolver = null;
        forumManager = null;
    }

    /**
     * Get locked action name
     * @return locked action name
     */
    protected String getLockedAction()
    {
        // This is null until init has run, and it stays null in subclasses that override init
        // without calling it.
        return lockedAction;
    }

    /**
     * Resolve virtual {@code viewlockedpage} virtual action path for specified forum page. 
     * 
     * @param page the forum page
     * @param contextPath the request context path
     * 
     * @return resolved {@code viewlockedpage} virtual action path
     */
    protected String getViewLockedPageActionPath(AbstractPage page, String contextPath)
    {
        // Uses the fixed viewlockedpage action, so it does not depend on the locked-action init
        // param.
        return requestActionResolver.resolveViewLockedPageActionUrl(page, contextPath);
    }

    /**
     * Resolve locked action path for specified forum page.
     * 
     * @param page the forum page
     * @param contextPath the request context path
     * 
     * @return resolved locked page virtual action path
     */
    protected String getLockedPageActionPath(AbstractPage page, String contextPath)
    {
        // Depends on the locked-action init param, so it is only meaningful after the base init
        // has run.
        return requestActionResolver.resolveLockedPageActionUrl(page, contextPath, getLockedAction());
    }
}

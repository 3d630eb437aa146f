package com.zaldaria.confluence.forums.controller.filter;

import com.zaldaria.confluence.forums.controller.filter.resolver.RequestActionResolver;
import com.zaldaria.confluence.forums.controller.filter.resolver.RequestPageResolver;
import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.AbstractPage;

import java.io.IOException;

import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter for handling edit hidden forum pages requests. In this filter requests handed
 * to Confluence editing actions are redirected to view actions.
 *
 */
public class EditLockedPageServletFilter extends AbstractLockedPageServletFilter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(EditLockedPageServletFilter.class);
    
    /**
     * Creates a new {@link EditLockedPageServletFilter} instance.
     * 
     * @param forumManager the forum manager service instance
     * @param requestPageResolver the page resolver for request and page objects
     * @param requestActionResolver the locked page action resolver for request and page objects
     */
    public EditLockedPageServletFilter(
            ForumManager forumManager,
            RequestPageResolver requestPageResolver,
            RequestActionResolver requestActionResolver)
    {
        super(forumManager, requestPageResolver, requestActionResolver);
    }

    /*
     * (non-Javadoc)
     * @see com.zaldaria.confluence.forums.controller.filter.AbstractLockedPageServletFilter#init(javax.servlet.FilterConfig)
     */
    @Override
    public void init(FilterConfig filterConfig)
    {
        // Does not call the base init, so this filter needs no locked-action init param. It only
        // redirects to the fixed viewlockedpage path.
        LOGGER.info("Failsafe Edit/Add/Remove actions on locked page filter initialized");
    }

    /*
     * (non-Javadoc)
     * @see com.zaldaria.confluence.forums.controller.filter.AbstractLockedPageServletFilter#doFilterLockedPage(javax.servlet.http.HttpServletResponse, com.atlassian.confluence.pages.AbstractPage, java.lang.String)
     */
    @Override
    protected boolean doFilterLockedPage(
            final HttpServletResponse response,
            final AbstractPage page,
            final String contextPath) throws IOException
    {
        // Reaching this point means a locked page was requested through an edit-type action, so
        // the attempt is logged at warn level.
        LOGGER.warn("Edit/Add/Remove actions on locked page handled through redirection to view page");

        // Edit page actions (edit/remove/move/delete/add) are redirected to view action instead
        response.sendRedirect(super.getViewLockedPageActionPath(page, contextPath));
        // Always handled: the chain is never continued for locked pages, so the edit action itself
        // never runs.
        return true;
    }

}

package com.zaldaria.confluence.forums.servlet.analytic;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this filter is to ensure that all calls made to the
 * {@link AnalyticsServlet} is governed by the following rules:
 *
 * <ol>
 *     <li>All responses are of Content Type: {@code application/json}</li>
 *     <li>The character encoding of the response is: {@code UTF-8}</li>
 *     <li>Caching of the response is disabled</li>
 *     <li>The current user is a confluence administrator</li>
 * </ol>
 */
public class AnalyticsServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsServletFilter.class);

    private final PermissionManager permissionManager;

    /**
     * This filter requires the permission manager component
     * from Confluence to identify if the current user is
     * an administrator or not. This is used during the execution of the HTTP
     * request.
     *
     * @param permissionManager provides the ability to determine the
     *                          credentials of the current user and
     *                          their role within Confluence.
     */
    public AnalyticsServletFilter(@ComponentImport PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * Performs the filter as described in the class description.
     *
     * @param request provided by Confluence
     * @param response provided by Confluence
     * @param chain provided by confluence
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) {
        // The cast needs an HTTP response; any other ServletResponse throws ClassCastException.
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // These are set before the chain runs. The character encoding only takes effect if it is
        // set before the servlet calls getWriter.
        httpServletResponse.setHeader("Cache-Control", "no-cache, no-store");
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        // Only Confluence administrators reach the servlet. Every other user gets 401, and the
        // chain is never called.
        if (permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
            try {
                chain.doFilter(request, response);
            } catch (IOException | ServletException e) {
                // Chain failures are swallowed so the filter never rethrows; the stack trace is
                // logged only at debug level.
                LOG.warn("Confluence was unable to complete processing of the filter chain");
                LOG.debug("Filter Chain failure details", e);
                if (!httpServletResponse.isCommitted()) {
                    try {
                        httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    } catch (IOException | IllegalStateException sendFailure) {
                        LOG.debug("Unable to send error status to the client", sendFailure);
                    }
                }
            }
        } else {
            try {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } catch (IOException e) {
                LOG.error("Unable to respond successfully to the client");
                LOG.debug("Servlet response transmission error", e);
            } catch (IllegalStateException e) {
                // Thrown when the response is already committed, so no error status can be sent.
                LOG.warn("A response was already sent using this servlets response");
                LOG.debug("Servlet response state error", e);
            }
        }
    }

    /**
     * No setup or teardown; the permission manager comes in through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void destroy() {}
}

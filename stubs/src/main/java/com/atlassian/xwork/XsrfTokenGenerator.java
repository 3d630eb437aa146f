// Stand-in for the host: makes and checks the token that forms and links carry against cross-site
// request forgery.
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    /** The request parameter that carries the token. */
    String getXsrfTokenName();

    /** The token of the request's session, made when the session has none. */
    String generateToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}

// Stand-in for the host: keeps one random token per session, in a session attribute.
package com.atlassian.xwork;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import java.security.SecureRandom;
import java.util.HexFormat;

public class SimpleXsrfTokenGenerator implements XsrfTokenGenerator {
    public static final String TOKEN_NAME = "atl_token";
    static final String SESSION_ATTRIBUTE = "host.xsrf.token";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String getXsrfTokenName() { return TOKEN_NAME; }

    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
            if (token == null) {
                byte[] bytes = new byte[20];
                RANDOM.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(SESSION_ATTRIBUTE, token);
            }
            return token;
        }
    }

    /** Whether the token is the one of the request's session (a request without a session has none). */
    public boolean validateToken(HttpServletRequest request, String token) {
        HttpSession session = request.getSession(false);
        return session != null && token != null && token.equals(session.getAttribute(SESSION_ATTRIBUTE));
    }
}

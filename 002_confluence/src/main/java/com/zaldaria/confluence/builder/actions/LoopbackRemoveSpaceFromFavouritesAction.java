package com.zaldaria.confluence.builder.actions;

import com.atlassian.confluence.labels.actions.RemoveSpaceFromFavouritesAction;
import com.opensymphony.webwork.ServletActionContext;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Loopback for RemoveSpaceFromFavouritesAction
 *
 */
public class LoopbackRemoveSpaceFromFavouritesAction extends RemoveSpaceFromFavouritesAction {
    private String loopbackURL;

    /**
     * True for a URL without scheme or authority, or for an http/https URL whose host matches the
     * request's server name, ignoring case. Everything else, including unparsable text, is false.
     */
    private static boolean isLocalURL(final String url) {
        if ((url == null) || (url.length() == 0)) {
            return false;
        }
        try {
            final URI uri = new URI(url);
            final String scheme = uri.getScheme();
            if ((scheme == null) && (uri.getRawAuthority() == null)) {
                return true;
            }
            if ((scheme != null) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            final ServletRequest req = ServletActionContext.getRequest();
            return (req != null) && (uri.getHost() != null) && uri.getHost().equalsIgnoreCase(req.getServerName());
        } catch (final URISyntaxException e) {
            return false;
        }
    }

    /**
     * For an HTTP request the referer is used only when no local loopback is already set, and
     * is then checked. A missing or non-local referer gives /dashboard.action with no key, otherwise
     * /display/<key>.
     */
    public String getLoopbackURL() {
        // Get the referer
        final ServletRequest req = ServletActionContext.getRequest();
        if (!isLocalURL(this.loopbackURL) && (req instanceof HttpServletRequest)) {
            this.loopbackURL = ((HttpServletRequest)req).getHeader("referer");
        }
        if (!isLocalURL(this.loopbackURL)) { // Default is space home page
            if ((this.key == null) || (this.key.length() == 0)) {
                this.loopbackURL = "/dashboard.action";
            } else {
                this.loopbackURL = "/display/"+this.key;
            }
        }
        return this.loopbackURL;
    }

    public void setLoopbackURL (final String loopbackURL) {
        this.loopbackURL = loopbackURL;
    }

}

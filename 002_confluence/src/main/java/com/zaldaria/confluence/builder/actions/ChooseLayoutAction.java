/*
 * Lets a space administrator, or a Confluence administrator when no space key is given, choose
 * which layout a space or the whole site uses. doDefault loads the currently assigned layout id so
 * the form can preselect it. assignLayout runs checkPermission and then a fixed chain of checks
 * before storing the chosen layoutId through LayoutManager. The other getters supply layout names,
 * the hierarchy, a preview URL, the lock state, and a loopback URL that is kept only when it
 * points at this server.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAdminAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.ServletRequest;

public class ChooseLayoutAction extends BuilderSpaceAdminAction {
    /**
     * Result name returned only when checkPermission fails, separate from ERROR.
     */
    private static final String ACCESS_DENIED = "accessDenied";
    private String layoutId; // id of the chosen layout object
    private String loopbackURL; // for loopback to the page on an error
    private String command; // passed to indicate cancel
    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;


    public void setBuilderPermissionManager(final BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }

    public void setLayoutManager(final LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * A null or empty key means a site-wide change and needs a Confluence administrator; any other
     * key needs an administrator of getSpace(). Failures come back as BuilderException with the
     * localised message, and the space key is appended in the space case.
     */
    private void checkPermission() throws BuilderException {
        if ((key == null) || (key.length() == 0)) {                                   // system-level action
            if (!this.builderPermissionManager.isConfluenceAdministrator(this.getRemoteUser())) {
                throw new BuilderException(this.getText("builder.chooselayout.action.notsiteadmin"));
            }
        } else { 	//space-level
            if (!this.builderPermissionManager.isSpaceAdministrator(this.getRemoteUser(), this.getSpace())) {
                throw new BuilderException(this.getText("builder.chooselayout.action.notspaceadmin")+this.getSpaceKey());
            }
        }
    }

    public String doDefault() {
        try {
            this.checkPermission();
        } catch (final BuilderException e) {
            this.addActionError(e.getMessage());
            return ChooseLayoutAction.ACCESS_DENIED;
        }
        // A non-empty key that resolves to no space is an error, rather than falling through to
        // the site-wide branch below.
        if ((this.key != null) && (this.key.length() > 0) && (this.getSpace() == null)) {
            this.addActionError(this.getText("builder.chooselayout.action.nospace")+this.key);
            return ERROR;
        }

        // The following code sets up appropriate values for spaces w/o a layout
        if (this.getSpace() == null) {
            // Reaching here with no space means the key was empty, so the site-wide layout id is
            // read under the "@GLOBAL@" key.
            this.layoutId = this.layoutManager.getSpaceLayoutId("@GLOBAL@", false);
        } else {
            this.layoutId = this.layoutManager.getSpaceLayoutId(this.key, false);
        }

        return INPUT;
    }

    public String assignLayout() {
        try {
            this.checkPermission();
        } catch (final BuilderException e) {
            this.addActionError(e.getMessage());
            return ChooseLayoutAction.ACCESS_DENIED;
        }

        // Cancel is honoured after the permission check but before the space, lock and layout
        // checks, so cancelling still works for a missing space or a locked layout.
        if ("cancel".equalsIgnoreCase(this.command)) {
            return "cancel";
        }

        if ((this.key != null) && (this.key.length() > 0) && (this.getSpace() == null)) {
            this.addActionError(this.getText("builder.chooselayout.action.nospace")+this.key);
            return ERROR;
        }

        // The lock is read for key as given, which is null or empty in the site-wide case. Unlike
        // isLocked, this check does not exempt super users.
        if (this.layoutManager.getSpaceLayoutLock(this.key)) {
            this.addActionError(this.getText("builder.chooselayout.action.locked"));
            return ERROR;
        }

        if (this.layoutManager.getLayout(this.layoutId) == null) {
            this.addActionError(this.getText("builder.chooselayout.action.nolayout")+this.layoutId);
            return ERROR;
        }

        final User user = this.getRemoteUser();
        // The user must hold viewPermission on the chosen layout for this space key before it can
        // be assigned.
        if (!this.builderPermissionManager.hasLayoutPermission(user, "viewPermission", this.layoutId, this.key)) {
            this.addActionError(this.getText("builder.chooselayout.action.nolayoutpermission"));
            return ERROR;
        }

        try {
            if (this.getSpace() == null) {
                // A null space key stores the site-wide layout; a BuilderException from the setter
                // becomes an action error.
                this.layoutManager.setSpaceLayoutId(null, this.layoutId);
            } else {
                this.layoutManager.setSpaceLayoutId(this.key, this.layoutId);
            }
            return SUCCESS;
        } catch (final BuilderException e) {
            this.addActionError(e.getMessage());
            return ERROR;
        }
    }

    /**
     * Uses the space home page, or with no space the home page of the space named by the site home
     * page setting. Falls back to /dashboard.action when neither exists; paths are
     * context-relative, e.g. "/pages/viewpage.action?pageId=123".
     */
    public String getPreviewURL() {
        String home = null;
        if (this.space != null) {
            if (this.space.getHomePage() != null) {
                home = "/pages/viewpage.action?pageId=" + this.space.getHomePage().getIdAsString();
            }
        } else {
            final String spaceKey = this.getGlobalSettings().getSiteHomePage();
            if (spaceKey != null) {
                final Space siteHomeSpace = this.spaceManager.getSpace(spaceKey);
                if (siteHomeSpace != null && siteHomeSpace.getHomePage() != null) {
                    home = "/pages/viewpage.action?pageId=" + siteHomeSpace.getHomePage().getIdAsString();
                }
            }
        }
        if (home == null) {
            home = "/dashboard.action";
        }
        return home;
    }

    public Layout getLayout() {
        return this.layoutManager.getLayout(this.layoutId);
    }

    public Map getLayoutNames() {
        return this.layoutManager.getLayoutNames();
    }

    public Map getHierarchy() { // returns a hierarchy of layout ids to layout names
        return this.layoutManager.getHierarchy();
    }

    public boolean canManageLayouts() {
        final User user = this.getRemoteUser();
        return this.builderPermissionManager.hasGlobalPermission(user, "manageLayouts", this.getKey());
    }

    public String getLayoutId() {
        return this.layoutId;
    }

    public void setLayoutId(final String layoutId) {
        this.layoutId = layoutId;
    }

    public void setCommand(final String command) {
        this.command = command;
    }

    /**
     * Super users always see the layout as unlocked; everyone else sees the stored lock for key.
     */
    public boolean isLocked() {
        if (this.isSuperUser()) {
            return false;
        }
        return this.layoutManager.getSpaceLayoutLock(this.key);
    }

    /**
     * A URL with no scheme and no authority counts as local, e.g. "/display/ABC", while schemes
     * other than http or https are rejected. Any other URL, including scheme-relative ones like
     * "//host/x", is local only when its host matches the request's server name, ignoring case.
     * Null, empty or unparseable text gives false.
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

    public String getLoopbackURL () {
        // A value failing isLocalURL is overwritten in the field, so later calls return the
        // default: /dashboard.action with no key, otherwise /display/<key>.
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

    public boolean isBuilderThemed() {
        return BuilderUtils.isBuilderThemed(this.key);
    }
}

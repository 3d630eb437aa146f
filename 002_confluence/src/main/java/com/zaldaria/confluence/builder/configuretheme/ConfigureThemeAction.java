package com.zaldaria.confluence.builder.configuretheme;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderSpaceAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

import java.util.Map;

/**
 * <p>
 *  The ConfigureThemeAction class is used allow users to assign a layout to
 *  a space (or the entire site)
 * </p>
 */
public class ConfigureThemeAction extends BuilderSpaceAction {

	/** The error result which is returned when a user does not have permission. */
	private static final String ACCESS_DENIED = "accessDenied";

    /** The ID of the layout that was assigned */
	private String layoutId;

    /**
     * The command being performed
     */
	private String command;

    /** The URL to return to once the page has been saved. */
	private String loopbackURL;

    /**
     * Asserts that the current user must have permission to manage the current space
     * or the current site - returns an error if the user does not have permission.
     * @throws BuilderException if the user does not have permission
     */
	private void checkPermission() throws BuilderException {
        if (key == null || key.length() == 0) {
            if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser())) {
                throw new BuilderException("User does not have permission to administer site");
            }
        } else {
            if (!BuilderPermissionManager.getInstance().isSpaceAdministrator(getRemoteUser(), getSpace())) {
                throw new BuilderException("User does not have permission to administer space : " + getSpaceKey());
            }
        }
	}

	/** {@inheritDoc} */
	public String doDefault() {
        try {
            checkPermission();
		} catch (BuilderException e) {
			addActionError(e.getMessage());
			return ACCESS_DENIED;
		}

        if ((key != null) && (key.length() > 0) && (getSpace() == null)) {
            addActionError("Unable to locate space with key : " + key);
            return "error";
        }

        if (getSpace() == null) {
            layoutId = LayoutManager.getInstance().getSpaceLayoutId("@GLOBAL@", false);
        } else {
            layoutId = LayoutManager.getInstance().getSpaceLayoutId(key, false);
        }
        
		return "input";        
	}

    /**
     * This is used to allow a user to select a layout for their space.
     * @return the result of the action
     */
    public String assignLayout() {

        try {
            checkPermission();
		} catch (BuilderException e) {
			addActionError(e.getMessage());
			return ACCESS_DENIED;
		}

        if ("cancel".equalsIgnoreCase(command)) {
			return "cancel";
		}
        
		if( (key != null) && (key.length() > 0) && (getSpace() == null) ) {
			addActionError( "Unable to locate space with key : " + key );
			return "error";
		}

		if( LayoutManager.getInstance().getSpaceLayoutLock(key) ) {
			addActionError( "The layout for this space is locked." );
			return "error";
		}

		Layout layoutTmp = LayoutManager.getInstance().getLayout(layoutId);
		if( layoutTmp == null ) {
			addActionError( "Unable to locate layout with id: " + layoutId );
			return "error";
		}

        User user = this.getRemoteUser();
		if( !BuilderPermissionManager.getInstance().hasLayoutPermission(user, "viewPermission", layoutId, key) ) {
			addActionError( "You do not have permission to use this layout." );
			return "error";
		}

		try {
            if (getSpace() == null) {
                LayoutManager.getInstance().setSpaceLayoutId(null, layoutId);
            } else {
			    LayoutManager.getInstance().setSpaceLayoutId( key, layoutId );
            }
		} catch( BuilderException e ) {
			addActionError( e.getMessage() );
			return ERROR;
		}

		return SUCCESS;
    }

    /**
     * Returns the preview URL of the home page.
     * @return the URL of the home page of this space
     */
    public String getPreviewURL() {
        String home = null;
        
        if (this.space != null) { 
            if (this.space.getHomePage() != null) home = "/pages/viewpage.action?pageId=" + this.space.getHomePage().getIdAsString();
        } else {
            String spaceKey = this.getGlobalSettings().getSiteHomePage();
            if (spaceKey != null) {
                Space siteHomeSpace = spaceManager.getSpace(spaceKey);
                if (siteHomeSpace != null && siteHomeSpace.getHomePage() != null) home = "/pages/viewpage.action?pageId=" + siteHomeSpace.getHomePage().getIdAsString();
            }
        }
        if (home == null) {
            return "/dashboard.action";
        } else {
            return home;
        }
        
    }

    /**
     * Returns the layout.
     * @return the layout
     */
    public Layout getLayout() {
        return LayoutManager.getInstance().getLayout(layoutId);
    }

    /**
     * Returns a map containing the available layouts and their ids
     * @return a map containing the available layouts and their ids
     */
    public Map getLayoutNames() {
        return LayoutManager.getInstance().getLayoutNames();
    }

    /**
	 * Returns a map of the available layout hierarchy
	 * @return a map of available layouts groups to layouts
	 */
	public Map getHierarchy() {
		return LayoutManager.getInstance().getHierarchy();
	}

    /**
     * Indicates whether the user has permission to manage layouts.
     * @return true if the user has permission to manage layouts
     */
    public boolean canManageLayouts() {
        User user = this.getRemoteUser();
		return BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", key);
	}

    /**
     * Returns the layout id.
     * @return the layout id
     */
    public String getLayoutId() {
        return layoutId;
    }

    /**
     * Sets the layout id.
     * @param layoutId the layout id
     */
    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }
    
	/**
     * Sets the command being executed.
	 * @param command the command being executed
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
     * Returns the context path for the web application. This is used for loading static
     * resources.
	 * @return the web application context path
	 */
	public String getContextPath() {
		return bootstrapManager.getWebAppContextPath();
	}

    /**
     * Returns whether the layout is locked.
     * @return true if the layout is locked
     */
    public boolean isLocked() {
        if (this.isSuperUser()) return false;
        else return LayoutManager.getInstance().getSpaceLayoutLock(key);
    }

    /**
     * Returns the URL that the user will automatically return to once the page has
     * been saved. This value defaults to the space (or the dashboard when there is no
     * space) unless it is overridden.
     * @return the URL that the user will automatically return to once the page has
     * been saved
     */
    public String getLoopbackURL() {
        if ((this.loopbackURL == null) || (this.loopbackURL.length() == 0)) {
            if ((this.key == null) || (this.key.length() == 0)) {
                this.loopbackURL = "/dashboard.action";
            } else {
                loopbackURL = "/display/" + this.key;
            }
        }
        return this.loopbackURL;
    }

    /**
     * Sets the URL that the user should return to once they have finished with this page.
     * @param loopbackURL the URL that the user should return to once they have finished
     */
    public void setLoopbackURL(String loopbackURL) {
        this.loopbackURL = loopbackURL;
    }

	/**
	 * Checks whether the current space is themed using Space Builder
	 * @return true if the current space is themed using Space Builder
	 */
	public boolean isBuilderThemed() {
		return BuilderUtils.isBuilderThemed(key);
	}
    
}

// Stand-in for the host: the base of the actions of a space's administration, named by key.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public abstract class SpaceAdminAction extends ConfluenceActionSupport {
    private String key;
    protected SpaceManager spaceManager;
    protected SpacePermissionManager spacePermissionManager;

    public void setSpaceManager(SpaceManager spaceManager) { this.spaceManager = spaceManager; }

    public void setSpacePermissionManager(SpacePermissionManager spacePermissionManager) {
        this.spacePermissionManager = spacePermissionManager;
    }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getSpaceKey() { return key; }

    public Space getSpace() { return spaceManager.getSpace(key); }

    /** A missing space is left to the action, which says so. */
    public boolean isPermitted() {
        return getSpace() == null || spacePermissionManager.hasPermission(SpacePermissionManager.ADMINISTER_SPACE_PERMISSION, getSpace(), getAuthenticatedUser());
    }
}

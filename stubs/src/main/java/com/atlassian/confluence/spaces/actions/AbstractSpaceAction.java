// Stand-in for the host: the base of the actions that work in a space, named by the request's key.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public abstract class AbstractSpaceAction extends ConfluenceActionSupport {
    protected String key;
    protected Space space;
    protected SpaceManager spaceManager;

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    /** The space the key names, or null. */
    public Space getSpace() {
        if (space == null && key != null && spaceManager != null) space = spaceManager.getSpace(key);
        return space;
    }

    public String getSpaceKey() { return getSpace() == null ? key : getSpace().getKey(); }

    public void setSpaceManager(SpaceManager spaceManager) { this.spaceManager = spaceManager; }
}

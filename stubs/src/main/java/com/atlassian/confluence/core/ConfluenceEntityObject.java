// Stand-in for the host: a stored object with its creator and last modifier.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.confluence.user.UserAccessor;

public class ConfluenceEntityObject extends EntityObject {
    private String creatorName;
    private String lastModifierName;

    public String getCreatorName() { return creatorName; }

    public void setCreatorName(String creatorName) { this.creatorName = creatorName; }

    public String getLastModifierName() { return lastModifierName; }

    public void setLastModifierName(String lastModifierName) { this.lastModifierName = lastModifierName; }

    public String getIdAsString() { return String.valueOf(getId()); }

    /**
     * This stub keeps names and looks users up on each call; Confluence stores the ConfluenceUser
     * itself.
     */
    public ConfluenceUser getCreator() { return user(creatorName); }

    public ConfluenceUser getLastModifier() { return user(lastModifierName); }

    private static ConfluenceUser user(String name) {
        return ((UserAccessor) ContainerManager.getComponent("userAccessor")).getUser(name);
    }
}

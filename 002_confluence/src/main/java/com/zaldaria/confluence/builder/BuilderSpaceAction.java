/*
 * Abstract base for space actions that hands templates a velocity helper created on first use and
 * a bootstrap manager taken from injection or, failing that, a one-time container lookup.
 */
package com.zaldaria.confluence.builder;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.spring.container.ContainerManager;

/**
 * Parent action for all the silk builder admin actions
 */
public abstract class BuilderSpaceAction extends AbstractSpaceAction {
    protected BuilderVelocityHelper themebuilder;
    protected BootstrapManager bootstrapManager;

    /**
     * The lookup result is cached, so the container is asked once per action unless the setter
     * later clears the field with null.
     */
    public BootstrapManager getBootstrapManager() {
        if (bootstrapManager == null) {
            this.bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");
        }
        return bootstrapManager;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public BuilderVelocityHelper getThemebuilder() {
        if (this.themebuilder == null) {
            this.themebuilder = new BuilderVelocityHelper();
        }
        return themebuilder;
    }

}

/*
 * Abstract base for Confluence actions that gives subclasses and their templates a velocity helper
 * and a bootstrap manager, each obtained lazily on first request, plus a check for whether a
 * plugin is enabled.
 */
package com.zaldaria.confluence.builder;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.spring.container.ContainerManager;

public abstract class BuilderAction extends ConfluenceActionSupport {
    protected BuilderVelocityHelper themebuilder;
    protected BootstrapManager bootstrapManager;
    protected ThemeManager themeManager;

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    /**
     * Uses the injected manager when a setter supplied one; otherwise looks up the
     * bootstrapManager component once and caches it.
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

    /**
     * One helper per action instance, built on first use and reused afterwards.
     */
    public BuilderVelocityHelper getThemebuilder() {
        if (this.themebuilder == null) {
            this.themebuilder = new BuilderVelocityHelper();
        }
        return themebuilder;
    }

    protected boolean isPluginAvailable(String pluginkey) {
        return pluginAccessor.isPluginEnabled(pluginkey);
    }
}

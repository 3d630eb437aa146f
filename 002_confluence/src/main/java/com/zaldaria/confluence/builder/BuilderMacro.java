package com.zaldaria.confluence.builder;

import com.zaldaria.confluence.builder.licensing.LicensedMacro;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Action;
import com.opensymphony.xwork.ActionContext;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * BuilderMacros are macros, whose output is part of the builder functionality.
 *
 */
public abstract class BuilderMacro extends LicensedMacro {
    private Logger log = Logger.getLogger(BuilderMacro.class);

    private BuilderVelocityHelper themebuilder;
    private Method getGlobalDescriptionMethod;

    //spring managed beans
    protected BootstrapManager bootstrapManager;
    protected SettingsManager settingsManager;
    protected ThemeManager themeManager;
    protected PageManager pageManager;
    protected SpaceManager spaceManager;

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }

    public void setThemeManager(ThemeManager themeManager) {
        this.themeManager = themeManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    protected void isLicensed() throws MacroException {
        try {
            super.isLicensed();
        } catch (MacroException e) {
            throw new MacroException("Invalid license!");
        }
    }

    /**
     * Throws an exception, if this macro has been invoked outside of a builder panel.
     *
     * @param renderContext The page render context in which the current macro is running.
     * @throws com.atlassian.renderer.v2.macro.MacroException
     *          If the supplied context is not a builder panel.
     */
    protected void builderPanel(RenderContext renderContext) throws MacroException {
        if (renderContext.getParam("zaldaria.builder.panelId") == null) {
            throw new MacroException("This macro may only be used within a builder panel");
        }
    }

    protected ContentEntityObject getGlobalDescription() {
        // the method is looked up reflectively on the actual settings manager and cached
        if (getGlobalDescriptionMethod == null) {
            final Class[] params = new Class[0];
            try {
                getGlobalDescriptionMethod = settingsManager.getClass().getMethod("getGlobalDescription", params);
            } catch (NoSuchMethodException e) {
                log.error("unable to locate getGlobalDescription method: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        if (getGlobalDescriptionMethod != null) {
            try {
                return (ContentEntityObject) getGlobalDescriptionMethod.invoke(settingsManager);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        return null;
    }

    protected GlobalHelper getGlobalHelper(RenderContext renderContext) {
        GlobalHelper helper = (GlobalHelper) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.helper");

        if (helper == null) {
            // try and get an action support object that's used to init the global helper

            Action action = null;
            if (ActionContext.getContext() != null) {
                if (ActionContext.getContext().getActionInvocation() != null) {
                    action = ActionContext.getContext().getActionInvocation().getAction();
                }
            }

            if (action == null) {
                if(ServletActionContext.getContext() !=null){
                    if (ServletActionContext.getContext().getActionInvocation() != null) {
                        action = ServletActionContext.getContext().getActionInvocation().getAction();
                    }
                }
            }

            if (action instanceof ConfluenceActionSupport) {
                helper = new GlobalHelper((ConfluenceActionSupport) action);
            }
        }

        return helper;
    }

    /**
     * Provides access to a BuilderVelocityHelper, allowing access to some XWork calls and functions in VM.
     * For documentation &amp; example code, see {@link com.zaldaria.confluence.builder.BuilderVelocityHelper}.
     *
     * @return The BuilderVelocityHelper helper.
     */
    public BuilderVelocityHelper getThemebuilder() {
        if (themebuilder == null) {
            themebuilder = new BuilderVelocityHelper();
            // manually autowire all beans we're using, as our helper is not 'gotten' from the beanfactory.
            ContainerManager.autowireComponent(themebuilder);
        }
        return themebuilder;
    }

    /**
     * Try and build a context from parameters:
     * "space" : key of required space e.g. PROJ
     * "page" : name of required page e.g. "Tags"
     * "0" : unspecified param : expected to be a STRING of format <space>:<page> e.g. PROJ:Tags
     * <p/>
     * If no page is supplied, the given fallback page title is used.
     *
     * @param parameters        parameters passed down to the macro
     * @param renderContext     the context the macros are rendered in
     * @param fallbackPageTitle the page title to use if none is supplied
     * @return a ContentEntityObject, either constructed from the supplied parameters or from the renderContext
     */
    protected ContentEntityObject getCEO(Map parameters, RenderContext renderContext, String fallbackPageTitle) {

        ContentEntityObject targetpage = null;
        String spaceKey = null;
        String defaultParam = (String) parameters.get("0");
        String spaceKeyStr = (String) parameters.get("space");
        String pageTitleStr = (String) parameters.get("page");
        String pageTitle = null;
        // treat strings of the form "space:page" as being the default param
        // means we don't need the page/space keys if not used
        if (defaultParam == null && pageTitleStr != null && pageTitleStr.indexOf(":") > 0) {
            defaultParam = pageTitleStr;
        }

        if (defaultParam != null) {
            // parse space:page format
            String[] dparam = defaultParam.split(":");
            if (dparam.length > 1) {
                spaceKey = dparam[0];
                pageTitle = dparam[1];
            } else if (dparam.length > 0) {
                pageTitle = dparam[0];
            }
        } else {
            if (spaceKeyStr != null) {
                spaceKey = spaceKeyStr;
            }
            if (pageTitleStr != null) {
                pageTitle = pageTitleStr;
            }
        }

        if (spaceKey == null && renderContext instanceof PageContext) {
            spaceKey = ((PageContext) renderContext).getSpaceKey();
        }
        if (pageTitle == null && spaceKey == null) {
            pageTitle = "@dashboard";
        }
        if (pageTitle == null) {
            pageTitle = fallbackPageTitle;
        }

        // if the pageTitle starts with a '@' it might be a special case
        if ("@self".equalsIgnoreCase(pageTitle) || "@current"
                .equalsIgnoreCase(pageTitle)) {
            if (renderContext instanceof PageContext) {
                targetpage = ((PageContext) renderContext).getEntity();
            }
        } else if ("@root".equalsIgnoreCase(pageTitle) || "@space"
                .equalsIgnoreCase(pageTitle) || "@orphan".equalsIgnoreCase(pageTitle)) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space != null) {
                targetpage = space.getDescription();
            }
        } else if ("@home".equalsIgnoreCase(pageTitle)) {
            Space space = spaceManager.getSpace(spaceKey);
            if (space != null) {
                targetpage = space.getHomePage();
            }
        } else if ("@parent".equalsIgnoreCase(pageTitle)) {
            if (renderContext instanceof PageContext) {
                targetpage = ((PageContext) renderContext).getEntity();
                ContentEntityObject self = ((PageContext) renderContext).getEntity();
                if (self instanceof Page) {
                    targetpage = ((Page) self).getParent();
                    if (targetpage == null) {
                        Space space = spaceManager.getSpace(spaceKey);
                        if (space != null) {
                            targetpage = space.getDescription();
                        }
                    }
                }
            }
        } else if ("@dashboard".equalsIgnoreCase(pageTitle)) {
            // the dashboard has no content entity, so null is returned
        } else {
            targetpage = pageManager.getPage(spaceKey, pageTitle);
        }

        return targetpage;
    }

    protected User getRemoteUser() {
        return AuthenticatedUserThreadLocal.getUser();
    }
}

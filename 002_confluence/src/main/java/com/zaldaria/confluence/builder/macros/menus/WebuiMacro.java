/*
 * Builds the context map that web interface lookups are evaluated against, and stores it for
 * reuse. makeContextMap first asks getSiteData for a map under WEBUI_CONTEXT for the current user
 * and render context. Only when none is found does it build one from the user and from the page,
 * space, label and action exposed by the global helper. It then hands the map to setSiteData, so a
 * later call that finds it skips the rebuild.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.user.User;

import java.util.Map;

import org.apache.log4j.Logger;

public class WebuiMacro extends MenuItemMacro {

    private Logger log = Logger.getLogger(WebuiMacro.class);

    public static final String WEBUI_CONTEXT = "zaldaria.builder.webui.context";

    protected WebInterfaceManager webInterfaceManager;

    public void setWebInterfaceManager(WebInterfaceManager webInterfaceManager) {
        this.webInterfaceManager = webInterfaceManager;
    }

    protected Map makeContextMap(RenderContext renderContext) { 
        User user = getRemoteUser();
        Map contextMap = (Map) getSiteData(WEBUI_CONTEXT, renderContext, user);

        // The context is built only when no stored map exists; a stored map is returned as it is.
        if (contextMap == null) {
            DefaultWebInterfaceContext context = new DefaultWebInterfaceContext();
            context.setUser(user);

            GlobalHelper helper = getGlobalHelper(renderContext);
            if (helper != null) {
                context.setPage(helper.getPage());
                context.setSpace(helper.getSpace());
                context.setLabel(helper.getLabel());
                ConfluenceActionSupport action = helper.getAction();

                // On profile actions, the personal information and the profiled user are added.
                // The target user is looked up by username and set only when found.
                if (action instanceof AbstractUserProfileAction) {
                    context.setPersonalInformation(((AbstractUserProfileAction) action).getPersonalInformationEntity());
                    User targetUser = userAccessor.getUser(((AbstractUserProfileAction) action).getUsername());
                    if (targetUser != null) context.setTargetUser(targetUser);
                }
                // Any page action gets the tinyUrl flag, but viewMode is set only for exactly
                // ViewPageAction, since class equality excludes subclasses.
                if (action instanceof AbstractPageAction) {
                    context.setParameter("tinyUrl", Boolean.TRUE);
                }
                if (action.getClass().equals(ViewPageAction.class)) {
                    context.setParameter("viewMode", Boolean.TRUE);
                }
            }
            
            contextMap = context.toMap();
            // The helper is put into the map after toMap, so the map that is stored and returned
            // includes it.
            if (helper != null) contextMap.put("helper", helper);

            setSiteData(WEBUI_CONTEXT, contextMap, renderContext, user);
        }

        return contextMap;
    }

}

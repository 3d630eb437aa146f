/*
 * Answers the "zaldaria.builder.getViewableLayouts" message from the plug-in message bus with the
 * result of LayoutManager.getLayoutNames for a named user. The constructor registers the instance
 * with the PluginMessageManager singleton, the layout manager comes in through its setter, and the
 * user accessor is looked up from the container on first use.
 */
package com.zaldaria.confluence.builder.layouts;

import com.zaldaria.confluence.pluginmessages.PluginMessageHandler;
import com.zaldaria.confluence.pluginmessages.PluginMessageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class GetViewableLayoutsMessageHandler extends PluginMessageHandler {

    private static final Logger log = Logger.getLogger(GetViewableLayoutsMessageHandler.class);
    private static final String[] HANDLED_MESSAGES = new String[]{"zaldaria.builder.getViewableLayouts"};
    private UserAccessor userAccessor;
    private LayoutManager layoutManager;

    /**
     * Started as a component of the plug-in, the handler registers itself, so that another
     * plug-in's message reaches it.
     */
    public GetViewableLayoutsMessageHandler() {
        PluginMessageManager.getInstance().addMessageHandler(this);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Fetched from the Spring container on the first call and kept in the field, so later calls
     * reuse the same instance.
     */
    private UserAccessor getUserAccessor() {
        if (userAccessor == null) {
            userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        }
        return userAccessor;
    }

    /**
     * Returns null unless data is a HashMap whose "username" entry names a user the accessor
     * finds; setLayoutManager must have run before a message with a known user arrives.
     */
    public Object handleMessage(String messageId, Object data) {

        if (data instanceof HashMap) {
            HashMap params = (HashMap) data;
            String username = (String) params.get("username");
            if (username != null) {
                User user = getUserAccessor().getUser(username);
                if (user != null) {
                    return layoutManager.getLayoutNames(user);
                }
            }
        }

        return null;
    }

    public String[] getHandledMessageIds() {
        return HANDLED_MESSAGES;
    }
}

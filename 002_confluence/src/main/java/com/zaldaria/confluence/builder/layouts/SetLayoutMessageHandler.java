/*
 * Sets a space's layout id and layout lock for a named user when a message arrives through the
 * plug-in message manager. One handleMessage serves both message ids and never reads messageId; it
 * acts on whichever of "layoutId" and "layoutLock" the parameter map carries, so one message can
 * set both. The space and user services are fetched lazily from the container, while the layout
 * manager is injected, and the method always returns null.
 */
package com.zaldaria.confluence.builder.layouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.pluginmessages.PluginMessageHandler;
import com.zaldaria.confluence.pluginmessages.PluginMessageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Handles the setting the layout for a specific space
 */
public class SetLayoutMessageHandler extends PluginMessageHandler {

    private static final Logger log = Logger.getLogger(SetLayoutMessageHandler.class);
    /**
     * Both ids reach the same code path, so the map contents, not the id, decide what changes.
     */
    private static final String[] HANDLED_MESSAGES = new String[]{"zaldaria.builder.setLayout", "zaldaria.builder.setLayoutLock"};
    private SpaceManager spaceManager;
    private UserAccessor userAccessor;
    private LayoutManager layoutManager;

    /**
     * Started as a component of the plug-in, the handler registers itself, so that another
     * plug-in's message reaches it.
     */
    public SetLayoutMessageHandler() {
        PluginMessageManager.getInstance().addMessageHandler(this);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Looked up once from the Spring container and cached in the field for later messages.
     */
    private SpaceManager getSpaceManager() {
        if (spaceManager == null) {
            spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
        }
        return spaceManager;
    }

    private UserAccessor getUserAccessor() {
        if (userAccessor == null) {
            userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        }
        return userAccessor;
    }

    /**
     * Each check needs the one before it: a HashMap, a non-null "username" that resolves to a
     * user, then a space found for "spacekey"; any failed check ends silently with null.
     */
    public Object handleMessage(String messageId, Object data) {
        if (data instanceof HashMap) {
            HashMap params = (HashMap) data;
            String username = (String) params.get("username");
            if (username != null) {
                User user = getUserAccessor().getUser(username);
                if (user != null) {
                    String spaceKey = (String) params.get("spacekey");
                    Space space = getSpaceManager().getSpace(spaceKey);
                    if (space != null) {
                        String layoutId = (String) params.get("layoutId");
                        if (layoutId != null) {
                            // A BuilderException is logged by message only and not rethrown, so a
                            // failed layout change does not stop the lock change below and the
                            // sender is not told.
                            try {
                                layoutManager.setSpaceLayoutId(spaceKey, layoutId, user);
                            } catch (BuilderException e) {
                                log.error(e.getMessage());
                            }
                        }
                        // Optional like layoutId: a map holding username, spacekey and
                        // layoutLock=TRUE but no layoutId only sets the lock.
                        Boolean layoutLock = (Boolean) params.get("layoutLock");
                        if (layoutLock != null) {
                            try {
                                layoutManager.setSpaceLayoutLock(spaceKey, layoutLock, user);
                            } catch (BuilderException e) {
                                log.error(e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public String[] getHandledMessageIds() {
        return HANDLED_MESSAGES;
    }

}

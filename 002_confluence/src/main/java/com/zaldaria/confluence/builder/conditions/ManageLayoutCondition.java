package com.zaldaria.confluence.builder.conditions;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.atlassian.user.User;

import java.util.Map;

/**
 * Condition to check that current user is allowed to manage layouts
 */
public class ManageLayoutCondition implements Condition {

    private BuilderPermissionManager builderPermissionManager;

    public void init(Map params) throws PluginParseException {

    }

    /**
     * Checks whether the user in the context has the "manageLayouts" permission.
     *
     * @param contextMap The context map
     * @return true if the user may manage layouts
     */
    public boolean shouldDisplay(Map contextMap) {

        // Get the current user
        User user = (User) contextMap.get("user");

        // If the context supplies a global helper which has a space then pick up
        // that space too
        String spaceKey = null;
        // Only a helper supplies the space key. Without one, the permission is checked with a null
        // space key.
        GlobalHelper helper = (GlobalHelper) contextMap.get("helper");
        if (helper != null) {
            spaceKey = helper.getSpaceKey();
        }

        // A missing "user" entry is passed through as null. The permission manager decides what
        // that means.
        return builderPermissionManager.hasGlobalPermission(user, "manageLayouts", spaceKey);
    }

    /**
     * Must be set before shouldDisplay is called. There is no container lookup fallback here.
     */
    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }
}

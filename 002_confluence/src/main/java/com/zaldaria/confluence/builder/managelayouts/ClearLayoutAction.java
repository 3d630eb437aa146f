package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

/**
 * Clear the offsets and styling properties from a {@link Layout}, so it matches its parent again (if
 * there is one).
 * 
 */
public class ClearLayoutAction extends BuilderJsonAction {

    private String layoutId;
    private String spaceKey;
    private BuilderPermissionManager builderPermissionManager;
    private LayoutManager layoutManager;

    /**
     * Both permission checks run before the lookup, so a denied user gets the same error whether
     * the layout exists or not.
     */
    @Override
    public String execute() {
        User user = getRemoteUser();

        // Can we manage all regions in this space? If not, reject this action

        if (!builderPermissionManager.hasGlobalPermission(user, "manageLayouts", spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied");
        }

        // Can we edit this layout? If not, reject this action

        if (!builderPermissionManager.hasLayoutPermission(user, "editPermission", layoutId, spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied.clear");
        }

        // Find the layout we want to clear - if it doesn't exist, we've hit a bug, because the UI doesn't
        // let us get here for an in-valid layout

        Layout layout = layoutManager.getLayout(layoutId);
        if (layout == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        // Reset this layout to the default styles and properties

        Layout newLayout = new Layout(layoutId, layout.getParentId(), layout.getName(), layout.getDescription());

        // The replacement keeps only the ID, parent ID, name and description of the stored layout.
        // Everything else takes whatever the Layout constructor sets, and saving overwrites the
        // stored layout under the same ID.
        try {
            layoutManager.setLayout(newLayout, spaceKey);
        } catch (BuilderException e) {
            return error(e.getMessage());
        }

        // Success returns the cleared ID only.
        return success(ImmutableMap.of("layoutId", (Object) layoutId));
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }
}

package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.user.User;
import com.atlassian.xwork.ParameterSafe;
import com.google.common.collect.ImmutableMap;

/**
 * Change this {@link Layout}'s values to match those given in the "edits" object, and save it back
 * to the LayoutManager.
 *
 */
public class ModifyLayoutAction extends BuilderJsonAction {

    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;
    private String layoutId;
    private String spaceKey;
    private Layout edits;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    /**
     * Both permission checks come before the lookup, so a denied user gets the same error whether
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
            return error("zaldaria.builder.managelayouts.error.denied.modify");
        }

        // Find the layout we want to change - if it doesn't exist, we've hit a bug, because the UI doesn't
        // let us get here for an in-valid layout

        Layout layout = layoutManager.getLayout(layoutId);
        if (layout == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        // Combine the current layout with the "edits" object we've been given, then save it back

        if (edits != null) {
            // update() changes the loaded layout in place before it is saved. With no edits,
            // nothing is saved, but success is still returned.
            layout.update(edits);
            try {
                layoutManager.setLayout(layout, spaceKey);
            } catch (BuilderException e) {
                return error(e.getMessage());
            }
        }

        return success(ImmutableMap.of("layoutId", (Object) layoutId));
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    @ParameterSafe
    public Layout getEdits() {
        return edits;
    }

    public void setEdits(Layout edits) {
        this.edits = edits;
    }
}

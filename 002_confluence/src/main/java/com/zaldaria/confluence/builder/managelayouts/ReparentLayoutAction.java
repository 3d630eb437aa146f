package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

/**
 * Change this {@link Layout}'s parent reference to the new ID provided in the "parentId" field.
 * 
 */
public class ReparentLayoutAction extends BuilderJsonAction {

    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;
    private String layoutId;
    private String spaceKey;
    private String parentId;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    /**
     * Moving needs edit permission on the layout and child permission on the new parent. Both are
     * checked before either layout is loaded.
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
            return error("zaldaria.builder.managelayouts.error.denied.move");
        }

        // Can we create children on the new layout?

        if (!builderPermissionManager.hasLayoutPermission(user, "childPermission", parentId, spaceKey)) {
            // Unlike CreateLayoutAction, a null parentId gets no DEFAULT fallback here.
            return error("zaldaria.builder.managelayouts.error.denied.move.parent");
        }

        // Find the layout we want to change - if it doesn't exist, we've hit a bug, because the UI doesn't
        // let us get here for an in-valid layout

        Layout layout = layoutManager.getLayout(layoutId);
        if (layout == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        // The new parent needs to exist, otherwise we don't have anything to point it at

        Layout parent = layoutManager.getLayout(parentId);
        if (parent == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.parent", new String[]{parentId});
        }

        // The new parent may not be the layout itself or lie below it, which would make a loop.

        Layout above = parent;
        while (above != null) {
            if (layout.getLayoutId().equalsIgnoreCase(above.getLayoutId())) {
                return error("zaldaria.builder.managelayouts.error.denied.move.parent");
            }
            above = above.getParentId() == null ? null : layoutManager.getLayout(above.getParentId());
        }

        // Change this layout's parent ID and save it.

        layout.setParentId(parentId);

        try {
            // Only the parent ID has changed. Every other value is saved as it was loaded.
            layoutManager.setLayout(layout, spaceKey);
        } catch (BuilderException e) {
            return error(e.getMessage());
        }

        return success(ImmutableMap.of("layoutId", (Object) layoutId));
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}

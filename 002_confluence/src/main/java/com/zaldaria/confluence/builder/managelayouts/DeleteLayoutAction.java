package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Delete a {@link com.zaldaria.confluence.builder.layouts.model.Layout}, if that's permitted.
 * 
 */
public class DeleteLayoutAction extends BuilderJsonAction {

    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;
    private String layoutId;
    private String spaceKey;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    /**
     * Checks run in order: the global manageLayouts permission, then edit permission on this
     * layout, then existence. A denied user learns nothing about whether the layout exists.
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
            return error("zaldaria.builder.managelayouts.error.denied.delete");
        }

        // Find the layout we want to delete - if it doesn't exist, we've hit a bug, because the UI doesn't
        // let us get here for an in-valid layout

        Layout layout = layoutManager.getLayout(layoutId);
        if (layout == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        // Now delete it

        try {
            // Its children move up to its parent first, so that none is left without a parent.
            Collection children = (Collection) layoutManager.getHierarchy().get(layout.getLayoutId());
            for (Object childId : children == null ? new ArrayList() : new ArrayList(children)) {
                Layout child = layoutManager.getLayout((String) childId);
                if (child != null) {
                    child.setParentId(layout.getParentId());
                    layoutManager.setLayout(child, spaceKey);
                }
            }
            layoutManager.deleteLayout(layoutId, spaceKey);
        } catch (BuilderException e) {
            // The exception message is passed to error() in place of a message key.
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
}

package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

/**
 * Create a new child layout as a sub-layout of the one specified in the form, using the name given.
 * 
 */
public class CreateLayoutAction extends BuilderJsonAction {

    private BuilderPermissionManager builderPermissionManager;
    private LayoutManager layoutManager;
    private String layoutId;
    private String parentId;
    private String spaceKey;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    @Override
    public String execute() {
        // If we weren't supplied a parent, assume this is under the DEFAULT layout
        if (parentId == null) {
            // The default is filled in before the permission checks, so the child permission is
            // also checked on DEFAULT.
            parentId = "DEFAULT";
        }

        User user = getRemoteUser();

        // Can we manage all regions in this space? If not, reject this action

        if (!builderPermissionManager.hasGlobalPermission(user, "manageLayouts", spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied");
        }

        // Can we create a child of the parent layout? If not, reject this action

        if (!builderPermissionManager.hasLayoutPermission(user, "childPermission", parentId, spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied.create");
        }

        // Make sure that the layout we're using as parent exists, if not, we've hit a bug as this cannot
        // happen in the UI

        Layout parent = layoutManager.getLayout(parentId);
        if (parent == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.parent", new String[]{parentId});
        }

        // Make sure the ID we're using for the new layout doesn't exist yet, if it does, reject this action

        Layout duplicate = layoutManager.getLayout(layoutId);
        // An ID already in use is rejected rather than overwritten.
        if (duplicate != null) {
            return error("zaldaria.builder.managelayouts.error.layout.exists", new String[]{layoutId});
        }

        // Create a new layout as a child of the parent layout
        Layout child = new Layout(layoutId, parentId, layoutId, "Child of " + parentId);

        // The new layout uses its ID as its name, and its description names the parent. For
        // example, ID "news" with no parent gets name "news" and description "Child of DEFAULT".
        try {
            layoutManager.setLayout(child, spaceKey);
        } catch (BuilderException e) {
            return error(e.getMessage());
        }

        // parentId may be the DEFAULT filled in above rather than a value the caller sent.
        return success(ImmutableMap.of("layoutId", (Object) layoutId, "parentId", parentId));
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
}

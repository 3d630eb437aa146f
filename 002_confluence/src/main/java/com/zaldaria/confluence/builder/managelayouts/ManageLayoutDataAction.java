/*
 * Gathers what an editor needs for one layout into a single JSON result: the stored layout as
 * "overlay", its parent's flattened layout, and the current user's permission flags. The layout ID
 * comes from setLayoutId. If no layout has that ID, an error is returned before the parent or the
 * permissions are looked up.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetch data to edit a single layout's details: the layout itself, its flattened parent and the
 * current user's permissions; see {@link ManageLayoutsAction}.
 * 
 */
public class ManageLayoutDataAction extends BuilderJsonAction {

    private LayoutManager layoutManager;
    private BuilderPermissionManager builderPermissionManager;
    private String layoutId;

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }

    @Override
    public String execute() throws Exception {
        Layout overlay = layoutManager.getLayout(layoutId);
        if (overlay == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        Map<String, Object> result = new HashMap<String, Object>();
        result.put("overlay", overlay);
        // The parent is found through the overlay's parent ID, so a layout with no parent ID
        // passes null to getFlattenedLayout.
        result.put("parent", layoutManager.getFlattenedLayout(overlay.getParentId()));
        result.put("permissions", getPermissions());

        return success(result);
    }

    /**
     * Builds up a map of all the options we have, based on our user.
     */
    private Object getPermissions() {
        // Keys are the short names the result exposes, and each is mapped to one permission check
        // for the current user against this layout or globally.
        Map<String, Boolean> perms = new HashMap<String, Boolean>();

        // Layout-specific permissions

        perms.put("view", hasLayoutPermission("viewPermission"));
        perms.put("edit", hasLayoutPermission("editPermission"));
        perms.put("panel", hasLayoutPermission("editPanelPermission"));
        perms.put("child", hasLayoutPermission("childPermission"));

        // Global permissions

        perms.put("manage", hasGlobalPermission("manageLayouts"));
        perms.put("css", hasGlobalPermission("editCSS"));
        perms.put("advanced", hasGlobalPermission("editAdvanced"));

        return perms;
    }

    private boolean hasLayoutPermission(String type) {
        // A null space key is passed here and in the global check, so neither check is tied to a
        // space.
        return builderPermissionManager.hasLayoutPermission(getRemoteUser(), type, layoutId, null);
    }

    private boolean hasGlobalPermission(String type) {
        return builderPermissionManager.hasGlobalPermission(getRemoteUser(), type, null);
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }
}

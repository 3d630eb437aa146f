package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.LayoutResource;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.atlassian.user.User;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Create a duplicate of a {@link Layout} with its offsets, styling properties and resources, under
 * a new ID.
 * 
 */
public class CloneLayoutAction extends BuilderJsonAction {

    private BuilderPermissionManager builderPermissionManager;
    private BuilderResourceManager builderResourceManager;
    private String layoutId;
    private String newId;
    private String spaceKey;
    private LayoutManager layoutManager;

    public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
        this.builderResourceManager = builderResourceManager;
    }

    public void setBuilderPermissionManager(BuilderPermissionManager permissionManager) {
        this.builderPermissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * The child permission is checked on the source's parent ID, not on the source itself. So
     * cloning needs the right to add a child there, not edit rights on the original.
     */
    @Override
    public String execute() {
        User user = getRemoteUser();

        // Can we manage all regions in this space? If not, reject this action

        if (!builderPermissionManager.hasGlobalPermission(user, "manageLayouts",
                spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied");
        }

        // Find the layout we want to duplicate - if it doesn't exist, we've hit a bug, because the UI
        // doesn't let us get here for an in-valid layout

        Layout layout = layoutManager.getLayout(layoutId);
        if (layout == null) {
            return error("zaldaria.builder.managelayouts.error.invalid.layout", new String[]{layoutId});
        }

        // Is it permitted to clone this layout? If not, don't

        if (!builderPermissionManager.hasLayoutPermission(user, "childPermission", layout.getParentId(),
                spaceKey)) {
            return error("zaldaria.builder.managelayouts.error.denied.clone");
        }

        // Refuse to overwrite a layout that already exists under the new ID

        if (layoutManager.getLayout(newId) != null) {
            return error("zaldaria.builder.managelayouts.error.layout.exists", new String[]{newId});
        }

        // Clone the layout and save it
        Layout clonedLayout = layout.duplicate();
        clonedLayout.setLayoutId(newId);

        try {
            // The clone is saved before any resource is copied. If a copy throws, the clone stays
            // saved with only the resources copied so far.
            layoutManager.setLayout(clonedLayout, spaceKey);

            // Copy resources from the original to the clone

            Map<String, LayoutResource> resources = layout.getResources();
            if (resources != null && !resources.isEmpty()) {
                for (LayoutResource resource : resources.values()) {
                    // Each resource's data is read from the source layout by name and written
                    // under newId with the same name and content type, in the same space.
                    builderResourceManager.setResource(newId,
                            resource.getName(),
                            builderResourceManager.getResource(layoutId, resource.getName()),
                            resource.getContentType(),
                            spaceKey);
                }
            }

        } catch (BuilderException e) {
            return error(e.getMessage());
        }

        // Both IDs are returned so the caller can tell the source from the copy.
        return success(ImmutableMap.of("layoutId", (Object) layoutId, "newId", newId));
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setNewId(String newId) {
        this.newId = newId;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }
}

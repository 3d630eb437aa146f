/*
 * Mutable bean that pairs a layout with its overlay and parent layout and four permission flags;
 * its members only store and return values, and it is marked deprecated.
 */
package com.zaldaria.confluence.builder.managelayouts.model;

import com.zaldaria.confluence.builder.layouts.model.Layout;

@Deprecated
public class ManagedLayout {
    private Layout layout;
    private Layout overlay;
    private Layout parent;
    /**
     * Each flag is only stored and returned here; nothing in this class derives or checks it.
     */
    private boolean viewPermission;
    private boolean editPermission;
    private boolean editPanelPermission;
    private boolean childPermission;

    /**
     * The three Layout arguments share a type, so the compiler won't catch a swap; they are taken
     * in the order layout, overlay, parent.
     */
    public ManagedLayout(Layout layout, Layout overlay, Layout parent, boolean viewPermission, boolean editPermission,boolean editPanelPermission, boolean childPermission) {

        this.layout = layout;
        this.parent =  parent;
        this.overlay = overlay;
        this.viewPermission = viewPermission;
        this.editPermission = editPermission;
        this.editPanelPermission = editPanelPermission;
        this.childPermission = childPermission;
    }

    public Layout getLayout() {
        return layout;
    }
    public void setLayout(Layout layout) {
        this.layout = layout;
    }
    public boolean isViewPermission() {
    	return viewPermission;
    }

    public Layout getParent() {
        return parent;
    }

    public void setParent(Layout parent) {
        this.parent = parent;
    }

    public Layout getOverlay() {
        return overlay;
    }

    public void setOverlay(Layout overlay) {
        this.overlay = overlay;
    }

	public void setViewPermission(boolean viewPermission) {
		this.viewPermission = viewPermission;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	public void setEditPermission(boolean editPermission) {
		this.editPermission = editPermission;
	}

	public boolean isEditPanelPermission() {
		return editPanelPermission;
	}

	public void setEditPanelPermission(boolean editPanelPermission) {
		this.editPanelPermission = editPanelPermission;
	}

	public boolean isChildPermission() {
		return childPermission;
	}

	public void setChildPermission(boolean childPermission) {
		this.childPermission = childPermission;
	}

}

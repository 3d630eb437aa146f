package com.zaldaria.confluence.builder.pagetree.model;

/**
 * One node of the page tree as sent to the browser: a page, blog post, space or news node, with
 * the node it was listed under and what the user may do with it.
 */
public class PageData {
	private String id;
	private String parentId;
	private String title;
	private boolean hasChildren;
	private String type;
	private String tooltip;
	private String url;
	private boolean editPermission;
	private boolean createPermission;
	private boolean adminPermission;

	/**
	 * @param id the page id, space key or news node id (e.g. "@newsY-KEY-2008")
	 * @param parentId the id of the node this one was listed under
	 * @param title the text shown for the node
	 * @param hasChildren whether the node can be expanded
	 * @param type page, homepage, blogpost or space
	 * @param tooltip the text shown on hover
	 * @param url the link of the node, context path included
	 * @param editPermission whether the user may edit it
	 * @param createPermission whether the user may create pages under it
	 * @param adminPermission whether the user may administer it (spaces)
	 */
	public PageData(String id, String parentId, String title, boolean hasChildren, String type, String tooltip,
			String url, boolean editPermission, boolean createPermission, boolean adminPermission) {
		this.id = id;
		this.parentId = parentId;
		this.title = title;
		this.hasChildren = hasChildren;
		this.type = type;
		this.tooltip = tooltip;
		this.url = url;
		this.editPermission = editPermission;
		this.createPermission = createPermission;
		this.adminPermission = adminPermission;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public String getType() {
		return type;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getUrl() {
		return url;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	public boolean isCreatePermission() {
		return createPermission;
	}

	public boolean isAdminPermission() {
		return adminPermission;
	}
}

/*
 * Administrator-only maintenance actions for layouts: delete a layout with all its descendants,
 * reset layout data, rebuild the hierarchy, and rebuild space defaults. Every action first
 * requires a Confluence administrator and then a base URL typed by the user that matches the
 * global base URL, ignoring case, as a confirmation step. The work itself is handed to
 * LayoutManager. Problems are collected with addActionError, and any recorded error makes the
 * result "error". Deletion walks LayoutManager's hierarchy map, which maps a parent layout id to a
 * collection of child ids.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.setup.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class DeleteAction extends BuilderAction {
	
	private String layoutId;
	private String baseURL;
	/**
	 * Read only by doResetLayouts; only Boolean.TRUE triggers deletion, and null counts as false.
	 */
	private Boolean deleteAll;

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}
	
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	
	public void setDeleteAll(Boolean deleteAll) {
		this.deleteAll = deleteAll;
	}		

	/**
	 * Recurses through every child before appending the direct children, so deeper layouts come
	 * first. For A→[B,C] and B→[D]: getChildren(B) gives [D]; getChildren(C) gives []; then B and
	 * C are appended, giving [D,B,C]. An id with no entry in the map yields an empty list.
	 */
	private ArrayList getChildren(String layoutId) {
		Map hierarchy = LayoutManager.getInstance().getHierarchy();
		ArrayList children = new ArrayList();
		if (hierarchy.containsKey(layoutId)) {
			Iterator iterator = ((Collection)hierarchy.get(layoutId)).iterator();
			while (iterator.hasNext()) {
				String childLayoutId = (String)iterator.next();
				children.addAll(getChildren(childLayoutId));
			}
			children.addAll((Collection)hierarchy.get(layoutId));
		}
		return children;
	}
	
	/**
	 * The requested layout is added last, so with the example above the deletion order is D, B, C,
	 * A. Each failure is recorded and the loop goes on, so later layouts, including the parent,
	 * are still attempted.
	 */
	private void deleteLayouts(String layoutId) {
		ArrayList toDelete = getChildren(layoutId);
		toDelete.add(layoutId);
		Iterator iterator = toDelete.iterator();
		while (iterator.hasNext()) {
			String deleteLayoutId = (String)iterator.next();
			try {
				LayoutManager.getInstance().deleteLayout(deleteLayoutId, null);
			}
			catch(BuilderException e) {
				addActionError("Problem deleteing layout: " + deleteLayoutId + " - " + e.getMessage());
			}
		}
	}
	
	public String doDeleteLayout() {
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser())) {
			addActionError("Insufficient Priveledges");
			return "error";
		}
		if (baseURL == null || baseURL.length() == 0) {
			addActionError("Please enter the site base URL");
			return "error";
		}
		Settings globalSettings = settingsManager.getGlobalSettings();
		// A case-only difference passes, but any other difference, such as a trailing slash,
		// fails.
		if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
			addActionError("Incorrect base URL: " + baseURL);
			return "error";
		}
		if (layoutId == null || layoutId.length() == 0) {
			addActionError("A layoutId is required");
			return "error";
		}
		else if ("DEFAULT".equalsIgnoreCase(layoutId)) {
			addActionError("You cannot delete the default layout");
			return "error";
		}
		Layout layout = LayoutManager.getInstance().getLayout(layoutId);
		if (layout == null) {
			addActionError("Unable to locate layout with Id: " + layoutId);
			return "error";
		}
		deleteLayouts(layoutId);
		// Errors come from individual deletions, so some layouts may already be gone when "error"
		// is returned.
		if (hasErrors()) {
			return "error";
		}
		return "success";
	}
	
	public String doResetLayouts() {
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser())) {
			addActionError("Insufficient Priveledges");
			return "error";
		}
		if (baseURL == null || baseURL.length() == 0) {
			addActionError("Please enter the site base URL");
			return "error";
		}
		Settings globalSettings = settingsManager.getGlobalSettings();
		if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
			addActionError("Incorrect base URL: " + baseURL);
			return "error";
		}
		// Deleting from "DEFAULT" removes its whole tree, DEFAULT included, before the reset runs.
		if (Boolean.TRUE.equals(deleteAll)) {
			deleteLayouts("DEFAULT");	
		}
		// The reset runs even if some deletions failed; those failures still turn the result into
		// "error" below.
		LayoutManager.getInstance().resetLayoutData();
		if (hasErrors()) {
			return "error";
		}
		return "success";
	}
	
	public String doRebuildHierarchy() {
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser())) {
			addActionError("Insufficient Priveledges");
			return "error";
		}
		if (baseURL == null || baseURL.length() == 0) {
			addActionError("Please enter the site base URL");
			return "error";
		}
		Settings globalSettings = settingsManager.getGlobalSettings();
		if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
			addActionError("Incorrect base URL: " + baseURL);
			return "error";
		}
		// Needs no layoutId; only the administrator and base URL checks guard this call.
		LayoutManager.getInstance().rebuildHierarchy();
		if (hasErrors()) {
			return "error";
		}
		return "success";
	}
	
	public String doRebuildSpaceDefalts() {
		if (!BuilderPermissionManager.getInstance().isConfluenceAdministrator(getRemoteUser())) {
			addActionError("Insufficient Priveledges");
			return "error";
		}
		if (baseURL == null || baseURL.length() == 0) {
			addActionError("Please enter the site base URL");
			return "error";
		}
		Settings globalSettings = settingsManager.getGlobalSettings();
		if (!baseURL.equalsIgnoreCase(globalSettings.getBaseUrl())) {
			addActionError("Incorrect base URL: " + baseURL);
			return "error";
		}
		// Same guards as doRebuildHierarchy; the result is "error" only if this action recorded an
		// error.
		LayoutManager.getInstance().rebuildSpaceDefaults();
		if (hasErrors()) {
			return "error";
		}
		return "success";
	}
}

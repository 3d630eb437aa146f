/*
 * Lets an administrator view and change the action filters and the filter response that
 * FilteredActionManager stores for the current space key. doDefault and setActionFilters both
 * check isPermitted first. They then read or write the manager's data for key, while the filters
 * field holds the list as one comma-separated string for the form.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.managers.FilteredActionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ActionFiltersAction extends AbstractSpaceAction {
	private String filters;
	private String response;
	private BuilderPermissionManager builderPermissionManager;
	private FilteredActionManager filteredActionManager;
	
	public void setFilteredActionManager(FilteredActionManager filteredActionManager) {
		this.filteredActionManager = filteredActionManager;
	}
	public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}
	
	/**
	 * With no space in context only a Confluence administrator passes; otherwise the user must be
	 * an administrator of that space.
	 */
	public boolean isPermitted() {
		if (this.getSpace() == null) {
			return builderPermissionManager.isConfluenceAdministrator(getRemoteUser());
		} else {
			return builderPermissionManager.isSpaceAdministrator(getRemoteUser(), getSpace());
		}			
	}
	
	/**
	 * Joins the entries with ", " so a list [a, b] is shown as "a, b"; a null or empty list gives
	 * an empty string.
	 */
	private void updateFilterString(final List filterList) {
		final StringBuffer filterBuffer = new StringBuffer();
		if (filterList != null && filterList.size() != 0) {
			final Iterator iterator = filterList.iterator();
			while (iterator.hasNext()) {
				if (filterBuffer.length() > 0) filterBuffer.append(", ");
				filterBuffer.append((String)iterator.next());
			}
		}
		filters = filterBuffer.toString();
	}
		
	public String doDefault() {
		if (!isPermitted()) {
			addActionError("Insufficient priveleges");
			return ERROR;
		} else {
			updateFilterString(filteredActionManager.getActionFilters(key));
			response = filteredActionManager.getFilterResponse(key);
			return SUCCESS;
		}
	}
	
	public String setActionFilters() {
		if (!isPermitted()) {
			addActionError("Insufficient priveleges");
			return ERROR;
		} else {
			// Splits on a comma followed by any spaces, or on a run of spaces, so "a, b  c"
			// becomes [a, b, c].
			final List filterList = Arrays.asList(filters.split("(, *| +)"));
			filteredActionManager.setActionFilters(key, filterList);
			// Rewrites filters from the parsed list so the page shows it in the joined ", " form.
			updateFilterString(filterList);
			filteredActionManager.setFilterResponse(key, response);
			return SUCCESS;
		}
	}
	
	public String getFilters() {return filters;}
	public void setFilters(final String filters) {this.filters = filters;}
	public String getResponse() {return response;}
	public void setResponse(final String response) {this.response = response;}
}

/*
 * Returns one layout's data as JSON, looked up by the submitted layoutId through a LayoutManager
 * that must be injected first. An unknown ID gives an error response that includes the ID.
 * Otherwise the response always holds layoutId and holds description only when the fetch filter
 * allows it.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LayoutDataAction extends BuilderJsonAction {

	private LayoutManager layoutManager;

	private String fetch;

	private String layoutId;

	/**
	 * @param layoutManager
	 *            the layoutManager to set
	 */
	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	/**
	 * Return the data of the requested layout.
	 */
	public String execute() {
		// layoutId is passed unchanged, so a missing parameter is handled however the manager
		// treats null.
		Layout layout = layoutManager.getLayout(layoutId);
		if (layout == null) {
			return error(
					"zaldaria.builder.themeadmin.error.invalid.layout",
					new String[] { layoutId });
		} else {
			final Map<String, Object> result = new HashMap<String, Object>();
			result.put("layoutId", layoutId);
			// fetch "description" or an empty fetch includes it; any other fetch text leaves it
			// out.
			if (shouldFetch("description")) {
				result.put("description", layout.getDescription());
			}
			return success(result);
		}
	}

	/**
	 * Check if the field should be fetched.
	 */
	public boolean shouldFetch(String name) {
		// This is a substring test, so "descriptions" also matches.
		return StringUtils.isEmpty(fetch) || StringUtils.contains(fetch, name);
	}

	public void setFetch(final String fetch) {
		this.fetch = fetch;
	}

	public void setLayoutId(final String layoutId) {
		this.layoutId = layoutId;
	}

}

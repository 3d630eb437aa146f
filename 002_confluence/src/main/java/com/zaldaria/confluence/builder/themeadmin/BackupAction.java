package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.setup.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Destructive layout maintenance. Each operation runs only after the submitted base URL matches
 * the site's, and every action returns INPUT so the form is shown again with any field errors.
 */
public final class BackupAction extends BuilderAdminAction {

	/** The tab name */
	public static final String TAB = "backup";

	private String layoutId;

	private String baseURL;

	private Boolean deleteAll;

	private boolean enableDestructive = false;

	/**
	 * Return the name of the tab
	 */
	@Override
	public String getTab() {
		return TAB;
	}

	/**
	 * Check the base URL for the site and set any fieldErrors if the security
	 * check fails.
	 * 
	 * @param key
	 *            The form field to attach any errors to.
	 */
	private boolean checkBaseURL(String key) {
		if (StringUtils.isBlank(baseURL)) {
			addFieldError(key,
					"zaldaria.builder.themeadmin.backup.error.missingbaseurl");
			return false;
		} else {
			Settings settings = settingsManager.getGlobalSettings();
			// The confirmation must equal the configured base URL, ignoring case.
			if (!baseURL.equalsIgnoreCase(settings.getBaseUrl())) {
				addFieldError(key,
						"zaldaria.builder.themeadmin.backup.error.invalidbaseurl",
						new String[] { baseURL });
				return false;
			}
		}
		return true;
	}

	/**
	 * Recursively lookup a layout ID and return a list of all the child layouts
	 * found in the hierarchy.
	 * 
	 * @param layoutId
	 *            The layout ID to search for children
	 * @return list of all the child layoutIds
	 */
	private List<String> getChildren(String layoutId) {
		// The hierarchy maps a layout ID to its direct children. Descendants are added before
		// their parent, so the list runs deepest first. For example, with DEFAULT -> [A] and A ->
		// [B], the result for DEFAULT is [B, A].
		Map<String, Collection<String>> hierarchy = (Map<String, Collection<String>>) layoutManager
				.getHierarchy();
		List<String> children = new ArrayList<String>();

		if (hierarchy.containsKey(layoutId)) {
			for (String childLayoutId : hierarchy.get(layoutId))
				children.addAll(getChildren(childLayoutId));
			children.addAll(hierarchy.get(layoutId));
		}

		return children;
	}

	private void deleteLayouts(String layoutId) {
		List<String> layoutsToDelete = getChildren(layoutId);
		// The layout goes last so that its children are deleted before it, giving [B, A, DEFAULT]
		// in the example above.
		layoutsToDelete.add(layoutId);// Dont forget to add in the layout...
		for (String deleteLayoutId : layoutsToDelete) {
			// A failure on one layout records a field error and the loop carries on with the rest.
			try {
				layoutManager.deleteLayout(deleteLayoutId, null);
			} catch (BuilderException e) {
				addFieldError(
						"dLayoutId",
						"zaldaria.builder.themeadmin.backup.error.delete",
						new String[] { deleteLayoutId });
			}
		}
	}

	/**
	 * Action to perform the deletion of a given layout ID. The hierarchy is
	 * also checked and all child layouts are also deleted.
	 */
	public String doDeleteLayout() {
		// This is set before validation so the view keeps the destructive section enabled even
		// when the confirmation fails.
		enableDestructive = true;
		if (checkBaseURL("dBaseURL")) {
			if (StringUtils.isEmpty(layoutId)) {
				addFieldError("dLayoutId",
						"zaldaria.builder.themeadmin.backup.error.layoutRequired");
				return INPUT;
			}
			// DEFAULT is the root of the hierarchy. Only doResetLayouts with deleteAll removes it.
			if ("DEFAULT".equalsIgnoreCase(layoutId)) {
				addFieldError("dLayoutId",
						"zaldaria.builder.themeadmin.backup.error.noDeleteDefault");
				return INPUT;
			}
			Layout layout = layoutManager.getLayout(layoutId);
			if (layout == null) {
				addFieldError("dLayoutId",
						"zaldaria.builder.themeadmin.backup.error.layoutUnknown",
						new String[] { layoutId });
				return INPUT;
			}
			deleteLayouts(layoutId);
		}
		return INPUT;
	}

	public String doResetLayouts() {
		enableDestructive = true;
		if (checkBaseURL("rBaseURL")) {
			// If deleteAll then delete all layouts, starting from the DEFAULT
			// key
			if (Boolean.TRUE.equals(deleteAll))
				deleteLayouts("DEFAULT");
			// The reset runs whether or not any deletion above failed.
			layoutManager.resetLayoutData();
		}
		return INPUT;
	}

	public String doRebuildHierarchy() {
		enableDestructive = true;
		if (checkBaseURL("hBaseURL"))
			layoutManager.rebuildHierarchy();
		return INPUT;
	}

	public String doRebuildSpaceDefaults() {
		enableDestructive = true;
		if (checkBaseURL("sBaseURL"))
			layoutManager.rebuildSpaceDefaults();
		return INPUT;
	}

	public String doRebuildDashboard() {
		enableDestructive = true;
		if (checkBaseURL("iBaseURL"))
			layoutManager.rebuildDashboard();
		return INPUT;
	}

	public boolean isEnableDestructive() {
		return this.enableDestructive;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public void setDeleteAll(Boolean deleteAll) {
		this.deleteAll = deleteAll;
	}

}

/*
 * Serves the default-layout admin tab, which sets the default layout and lock flag for global and
 * for personal spaces. Each section is named "global" or "personal", and getSpaceKey maps that
 * name to a marker space key that is passed to the layout manager. doSubmit saves a layout ID only
 * when one was submitted but always saves both locks. Errors become field errors named from the
 * section, such as "globalLayoutId" or "personalLocked". getDefaultLayoutInfo reads the same
 * values back for display.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.model.Layout;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class DefaultLayoutAction extends BuilderAdminAction {

	/** The tab name */
	public static final String TAB = "default-layout";

	/** Global descriptor */
	public static final String GLOBAL = "global";

	/** Personal descriptor */
	public static final String PERSONAL = "personal";

	private String personalLayoutId;

	private String personalLocked;

	private String globalLayoutId;

	private String globalLocked;

	/**
	 * Return the name of the tab
	 */
	@Override
	public String getTab() {
		return TAB;
	}

	/**
	 * Save the submitted default layouts and locks.
	 */
	public String doSubmit() {
		if (StringUtils.isNotEmpty(personalLayoutId))
			setDefaultLayoutId(PERSONAL, personalLayoutId);
		if (StringUtils.isNotEmpty(globalLayoutId))
			setDefaultLayoutId(GLOBAL, globalLayoutId);

		// The locks are written even when the fields are absent, because a missing checkbox value
		// means unlocked and clears that lock.
		setDefaultLocked(PERSONAL, StringUtils.isNotEmpty(personalLocked));
		setDefaultLocked(GLOBAL, StringUtils.isNotEmpty(globalLocked));

		// INPUT is returned whether or not errors were added, so the form is always shown again
		// with any field errors.
		return INPUT;
	}

	/**
	 * Any key other than the two section names yields null.
	 */
	protected String getSpaceKey(String key) {
		String spaceKey = null;
		if (GLOBAL.equals(key))
			spaceKey = "@GLOBAL@SPACE@TYPE@";
		else if (PERSONAL.equals(key))
			spaceKey = "@PERSONAL@SPACE@TYPE@";
		return spaceKey;
	}

	public Map<String, Object> getDefaultLayoutInfo(String key) {
		final String spaceKey = getSpaceKey(key);
		String layoutId = layoutManager.getSpaceLayoutId(spaceKey, false);
		// "@SPACEKEY@" is matched ignoring case and is shown with a fixed meta-layout description
		// instead of a looked-up one.
		boolean metaLayout = "@SPACEKEY@"
				.equalsIgnoreCase(layoutId);
		final Layout layout = layoutManager.getLayout(layoutId);
		Map<String, Object> data = new HashMap<String, Object>(4);
		data.put("layoutId", layoutId);
		// The description comes from the meta-layout text, the layout itself, or the "unknown"
		// text when no layout exists for the ID.
		data.put(
				"description",
				metaLayout ? getText("zaldaria.builder.themeadmin.defaultlayout.metalayout.description")
						: layout != null ? layout.getDescription() : getText("zaldaria.builder.themeadmin.defaultlayout.unknown.description"));
		data.put("locked", layoutManager.getSpaceLayoutLock(spaceKey));
		return data;
	}

	private void setDefaultLayoutId(String key, String layoutId) {
		// "@SPACEKEY@" skips the existence check. An unknown ID is not saved.
		if (!"@SPACEKEY@".equalsIgnoreCase(layoutId)
				&& (layoutManager.getLayout(layoutId) == null)) {
			// The error is tied to the section field, for example "personalLayoutId", and nothing
			// is saved.
			addFieldError(key + "LayoutId", "Unable to locate layout");
			return;
		}
		try {
			layoutManager.setSpaceLayoutId(getSpaceKey(key), layoutId);
		} catch (BuilderException be) {
			// The failure is printed to standard error and also shown to the user as a field
			// error.
			be.printStackTrace();
			addFieldError(key + "LayoutId", "Failed to set default layout");
		}
	}

	private void setDefaultLocked(String key, boolean locked) {
		try {
			// Runs for both sections on every submit, whatever happened with the layout IDs.
			layoutManager.setSpaceLayoutLock(getSpaceKey(key), locked);
		} catch (BuilderException be) {
			be.printStackTrace();
			addFieldError(key + "Locked", "Failed to set layout lock");
		}
	}

	public void setPersonalLayoutId(String personalLayoutId) {
		this.personalLayoutId = personalLayoutId;
	}

	public void setPersonalLocked(String personalLocked) {
		this.personalLocked = personalLocked;
	}

	public void setGlobalLayoutId(String globalLayoutId) {
		this.globalLayoutId = globalLayoutId;
	}

	public void setGlobalLocked(String globalLocked) {
		this.globalLocked = globalLocked;
	}

}

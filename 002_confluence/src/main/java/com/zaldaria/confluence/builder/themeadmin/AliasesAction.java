/*
 * Serves the aliases admin tab: it lists, edits and deletes web UI aliases through the injected
 * WebuiAliasManager, which must be set before any action method runs. The framework fills the
 * request fields through the setters, then calls execute, doEdit or doDelete. execute builds a new
 * map and hands it out through getBean, holding only the sections the fetch filter allows.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.aliases.WebuiAliasManager;
import com.zaldaria.confluence.builder.aliases.model.WebuiAlias;
import com.atlassian.confluence.core.Beanable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class AliasesAction extends BuilderAdminAction implements Beanable {

	/** The tab name */
	public static final String TAB = "aliases";

	private WebuiAliasManager webuiAliasManager;

	private String fetch;

	private Map<String, Object> bean;

	private String alias;

	private String location;

	private String rel;

	private String key;

	private String url;

	private String oldAlias;

	/**
	 * @param webuiAliasManager the webuiAliasManager to set
	 */
	public void setWebuiAliasManager(WebuiAliasManager webuiAliasManager) {
		this.webuiAliasManager = webuiAliasManager;
	}

	/**
	 * Return the name of the tab
	 */
	@Override
	public String getTab() {
		return TAB;
	}

	@Override
	public String execute() throws Exception {
		// A new map on each run keeps sections from an earlier request out of the result.
		bean = new HashMap<String, Object>();
		// shouldFetch is a substring test, so fetch "aliases,pluginData" includes both sections
		// and fetch "aliases" leaves plugin data out.
		if (shouldFetch("aliases"))
			bean.put("aliases", getAliases());
		if (shouldFetch("pluginData"))
			bean.put("pluginData", getPluginData());
		return SUCCESS;
	}

	/**
	 * Check if the field should be fetched.
	 */
	public boolean shouldFetch(String name) {
		// A null or empty fetch means no filter, so every section is included.
		return StringUtils.isEmpty(fetch) || StringUtils.contains(fetch, name);
	}

	public String doEdit() {
		// With oldAlias set, the old entry is removed before the new one is added, so a rename
		// works; the result reflects only addAlias.
		if (StringUtils.isNotEmpty(oldAlias))
			webuiAliasManager.removeAlias(oldAlias);
		WebuiAlias webuiAlias = new WebuiAlias(alias, location, key, url, rel);
		return webuiAliasManager.addAlias(webuiAlias) ? SUCCESS : ERROR;
	}

	public String doDelete() {
		// alias may hold several names split on whitespace, so "a b" deletes "a" and "b"; an empty
		// alias returns SUCCESS without calling the manager.
		return StringUtils.isNotEmpty(alias) ? webuiAliasManager
				.removeAliases(StringUtils.split(alias)) ? SUCCESS : ERROR
				: SUCCESS;
	}

	/**
	 * Stays null until execute has run.
	 */
	public Object getBean() {
		return bean;
	}

	public Object getAliases() {
		// Only the map's values are returned, so the client gets alias objects without their keys.
		return webuiAliasManager.getAliases().values();
	}

	public Object getPluginData() {
		return webuiAliasManager.getPluginData();
	}

	public void setFetch(final String fetch) {
		this.fetch = fetch;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setOldAlias(String oldAlias) {
		this.oldAlias = oldAlias;
	}		

}

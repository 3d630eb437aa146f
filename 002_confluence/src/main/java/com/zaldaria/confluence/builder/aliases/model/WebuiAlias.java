package com.zaldaria.confluence.builder.aliases.model;

import java.io.Serializable;

/**
 * A named shortcut for a menu link: either a web item (its location and key) or a plain URL,
 * with an optional rel attribute for the link.
 */
public class WebuiAlias implements Serializable
{
	private String alias;
	private String location;
	private String key;
	private String url;
	private String rel;

	public WebuiAlias()
	{
	}

	public WebuiAlias(String alias, String location, String key, String url, String rel)
	{
		this.alias = alias;
		this.location = location;
		this.key = key;
		this.url = url;
		this.rel = rel;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * The web section of the item, e.g. "system.page" or "system.admin/administration"
	 */
	public String getLocation()
	{
		return location;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * The module key of the web item
	 */
	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	/**
	 * A URL used in place of a web item when set
	 */
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getRel()
	{
		return rel;
	}

	public void setRel(String rel)
	{
		this.rel = rel;
	}
}

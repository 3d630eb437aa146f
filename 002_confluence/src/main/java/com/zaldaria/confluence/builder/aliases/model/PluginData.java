package com.zaldaria.confluence.builder.aliases.model;

import java.util.TreeMap;

/**
 * Describes one plugin for the alias screen: its key, name and web items (ModuleData by module
 * key).
 */
public class PluginData
{
	private String key;
	private String name;
	private TreeMap moduleData;

	public PluginData(String key, String name, TreeMap moduleData)
	{
		this.key = key;
		this.name = name;
		this.moduleData = moduleData;
	}

	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}

	public TreeMap getModuleData()
	{
		return moduleData;
	}
}

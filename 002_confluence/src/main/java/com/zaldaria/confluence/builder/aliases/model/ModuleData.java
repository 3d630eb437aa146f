package com.zaldaria.confluence.builder.aliases.model;

/**
 * Describes one web item of a plugin for the alias screen: its section, module key and name.
 */
public class ModuleData
{
	private String section;
	private String key;
	private String name;

	public ModuleData(String section, String key, String name)
	{
		this.section = section;
		this.key = key;
		this.name = name;
	}

	public String getSection()
	{
		return section;
	}

	public String getKey()
	{
		return key;
	}

	public String getName()
	{
		return name;
	}
}

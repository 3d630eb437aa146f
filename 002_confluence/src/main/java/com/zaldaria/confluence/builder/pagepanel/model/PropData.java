package com.zaldaria.confluence.builder.pagepanel.model;

/**
 * One property shown in the page panel: its name, its value and the type of value ("string").
 */
public class PropData {
	private String name;
	private String value;
	private String type;

	public PropData(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}

package com.zaldaria.confluence.formMailNG.model;

import java.io.Serializable;

/**
 * One submitted form, as the browser sends it: the temp form id and the fields. The server stamps it
 * before collecting it (XStream XML for the jdbc and bandana collectors).
 */
public class FormShuttle implements Serializable {
	private String id;
	private FormField[] fields;
	private long createdOn;
	private String createdBy;
	private boolean viewed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FormField[] getFields() {
		return fields;
	}

	// Filled from the browser's request.
	public void setFields(FormField[] fields) {
		this.fields = fields;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}
}

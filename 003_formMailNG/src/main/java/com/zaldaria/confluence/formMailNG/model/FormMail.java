package com.zaldaria.confluence.formMailNG.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A stored form mail configuration. It is kept as XStream XML in Bandana (a Map of id to FormMail),
 * so this class name is part of the stored data. The admin page sends and reads it as a bean.
 */
public class FormMail implements Serializable {
	private String id;
	private String description;
	/** ASCII-armoured public key; when set, mailed bodies are encrypted to it. */
	private String encryptKey;
	/** "email", "jdbc" or "bandana". */
	private String collectorType;
	private Set destinations = new HashSet();
	private String successHTML;
	private boolean removeEmpty;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEncryptKey() {
		return encryptKey;
	}

	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}

	public String getCollectorType() {
		return collectorType;
	}

	public void setCollectorType(String collectorType) {
		this.collectorType = collectorType;
	}

	/**
	 * Never null, and callers change it in place.
	 */
	public Set getDestinations() {
		// A bean read back without destinations still gives a set.
		if (destinations == null)
			destinations = new HashSet();
		return destinations;
	}

	public void setDestinations(Set destinations) {
		this.destinations = destinations;
	}

	public String getSuccessHTML() {
		return successHTML;
	}

	public void setSuccessHTML(String successHTML) {
		this.successHTML = successHTML;
	}

	public boolean isRemoveEmpty() {
		return removeEmpty;
	}

	public void setRemoveEmpty(boolean removeEmpty) {
		this.removeEmpty = removeEmpty;
	}
}

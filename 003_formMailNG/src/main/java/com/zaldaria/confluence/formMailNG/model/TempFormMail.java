package com.zaldaria.confluence.formMailNG.model;

import java.io.Serializable;

/**
 * The settings of one rendered form, kept in the cache from the render to the submit. The macro's own
 * settings go into the custom FormMail, which overlays the stored configuration named by
 * formMailConfigId (if any).
 */
public class TempFormMail implements Serializable {
	private String id;
	private String formMailConfigId;
	private FormMail formMailCustom = new FormMail();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormMailConfigId() {
		return formMailConfigId;
	}

	public void setFormMailConfigId(String formMailConfigId) {
		this.formMailConfigId = formMailConfigId;
	}

	/**
	 * Never null, and callers change it in place.
	 */
	public FormMail getFormMailCustom() {
		if (formMailCustom == null)
			formMailCustom = new FormMail();
		return formMailCustom;
	}
}

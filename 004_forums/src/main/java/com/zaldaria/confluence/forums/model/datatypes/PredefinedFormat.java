/*
 * Defines format ids as shared constants, one instance per id such as "plaintext" or "link";
 * AbstractDataTypeFormatter indexes formats by getId.
 */
package com.zaldaria.confluence.forums.model.datatypes;

/**
 * Predefined format ids which formatters can offer
 */
public class PredefinedFormat {

	public static final PredefinedFormat PLAIN_TEXT = new PredefinedFormat("plaintext");
	public static final PredefinedFormat USER_PICTURE = new PredefinedFormat("userpicture");
	public static final PredefinedFormat LINK = new PredefinedFormat("link");
	public static final PredefinedFormat IMAGE = new PredefinedFormat("image");
	public static final PredefinedFormat FRIENDLY_DATE = new PredefinedFormat("friendly");
	public static final PredefinedFormat UK_DATE = new PredefinedFormat("ddmmyyyy-date");
	public static final PredefinedFormat US_DATE = new PredefinedFormat("mmddyyyy-date");
	public static final PredefinedFormat CONFLUENCE_DATE = new PredefinedFormat("confluence-date");
	public static final PredefinedFormat LOCAL_DATE = new PredefinedFormat("local-date");

    private final String id;

	/**
	 * Protected so that subclasses can add further ids. This class defines no equals, so formats
	 * are matched by id string rather than by instance.
	 */
	protected PredefinedFormat(final String id) {
		this.id = id;
	}

	/**
	 * @return constant id for this format
	 */
	public String getId() {
		return id;
	}
}

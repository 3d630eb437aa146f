package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.pages.Page;
import com.eekboom.utils.Strings;

import java.util.Comparator;

/**
 * Comparator that orders pages by the natural order of their titles, so that
 * "Page 2" comes before "Page 10".
 */
public class NaturalPageComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return Strings.compareNaturalAscii(getTitle(o1), getTitle(o2));
	}

	/**
	 * Anything but a page, or a page without a title, sorts as an empty title.
	 */
	private String getTitle(Object object) {
		if(object instanceof Page && ((Page) object).getTitle() != null) {
			return ((Page) object).getTitle();
		}
		return "";
	}

}

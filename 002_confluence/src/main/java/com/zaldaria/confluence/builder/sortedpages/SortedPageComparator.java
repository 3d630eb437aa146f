package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.pages.Page;
import com.eekboom.utils.Strings;

import java.util.Comparator;

/**
 * Comparator that orders pages by position, and by natural order of
 * their sort ids where positions are not set.
 */
public class SortedPageComparator implements Comparator {

	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {

		// Positions decide when both pages have one. Pages with a position sort before those
		// without one. Otherwise the sort ids are compared.
		boolean hasPos1 = o1 instanceof Page && ((Page) o1).getPosition() != null;
		boolean hasPos2 = o2 instanceof Page && ((Page) o2).getPosition() != null;
		if (hasPos1 && hasPos2) {
			return((Page) o1).getPosition().compareTo(((Page) o2).getPosition());
		}
		if (hasPos1) {
			return -1;
		}
		if (hasPos2) {
			return 1;
		}
		
		String sort1 = getSortId(o1);
		String sort2 = getSortId(o2);
		if(sort1 == null && sort2 == null) {
			return 0;
		}
		// Pages without a sort id sort after those that have one.
		if(sort1 == null) {
			return 1;
		}
		if(sort2 == null) {
			return -1;
		}
		return Strings.compareNaturalAscii(sort1, sort2);
		
	}

	private String getSortId(Object object) {
		if(object instanceof Page) {
			return SortedPageManager.getInstance().getSortId((Page) object);
		}
		return "";
	}
	
}

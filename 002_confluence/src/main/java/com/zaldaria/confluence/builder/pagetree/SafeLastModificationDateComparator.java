package com.zaldaria.confluence.builder.pagetree;

import bucket.core.comparators.LastModificationDateComparator;

import com.atlassian.core.bean.EntityObject;

import java.util.Comparator;

/**
 * Wraps LastModificationDateComparator so mixed collections can be sorted. Any pair that is not
 * two entity objects compares as equal.
 */
public class SafeLastModificationDateComparator implements Comparator {

	private LastModificationDateComparator atlassianComparator;

	public SafeLastModificationDateComparator() {
		atlassianComparator = new LastModificationDateComparator();
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof EntityObject && o2 instanceof EntityObject) {
			return atlassianComparator.compare(o1, o2);
		}
		else {
			return 0;
		}
	}
}

package com.zaldaria.confluence.builder.pagetree;

import bucket.core.comparators.LastModificationDateComparator;

import com.atlassian.core.bean.EntityObject;

import java.util.Comparator;

/**
 * Wraps LastModificationDateComparator so mixed collections can be sorted. Entity objects sort
 * before other objects, and any pair of other objects compares as equal.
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
		else if (o1 instanceof EntityObject) {
			return -1;
		}
		else if (o2 instanceof EntityObject) {
			return 1;
		}
		else {
			return 0;
		}
	}
}

package com.zaldaria.confluence.builder.pagetree;

import bucket.core.comparators.CreationDateComparator;

import com.atlassian.core.bean.EntityObject;

import java.util.Comparator;

/**
 * Wraps CreationDateComparator so mixed collections can be sorted. Entity objects sort before other
 * objects, and any pair of other objects compares as equal.
 */
public class SafeCreationDateComparator implements Comparator {

	private CreationDateComparator atlassianComparator;

	public SafeCreationDateComparator() {
		atlassianComparator = new CreationDateComparator();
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

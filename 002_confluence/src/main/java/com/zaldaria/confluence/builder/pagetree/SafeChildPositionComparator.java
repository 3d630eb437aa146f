package com.zaldaria.confluence.builder.pagetree;

import com.atlassian.confluence.pages.ChildPositionComparator;
import com.atlassian.confluence.pages.Page;

import java.util.Comparator;

/**
 * Wraps ChildPositionComparator so mixed collections can be sorted. Pages sort before other objects,
 * and any pair of non-pages compares as equal.
 */
public class SafeChildPositionComparator implements Comparator {

	private ChildPositionComparator atlassianComparator;

	public SafeChildPositionComparator() {
		atlassianComparator = new ChildPositionComparator();
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof Page && o2 instanceof Page) {
			return atlassianComparator.compare((Page) o1, (Page) o2);
		}
		else if (o1 instanceof Page) {
			return -1;
		}
		else if (o2 instanceof Page) {
			return 1;
		}
		else {
			return 0;
		}
	}
}

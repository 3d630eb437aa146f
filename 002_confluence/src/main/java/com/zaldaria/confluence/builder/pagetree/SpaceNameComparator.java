/*
 * Orders Space objects and plain strings together by name, so a mixed list sorts as one sequence;
 * each object is reduced to a name string first, then the two names are compared.
 */
package com.zaldaria.confluence.builder.pagetree;

import com.atlassian.confluence.spaces.Space;
import com.eekboom.utils.Strings;

import java.io.Serializable;
import java.util.Comparator;

public class SpaceNameComparator implements Comparator, Serializable {

	public int compare(Object o1, Object o2) {
		String string1 = getSpaceTitle(o1);
		String string2 = getSpaceTitle(o2);

		return Strings.compareNaturalAscii(string1, string2);
	}

	private String getSpaceTitle(Object object) {
		if (object instanceof Space) {
			return ((Space) object).getName();
		} else if (object instanceof String) {
			return (String) object;
		} else {
			// Any other object, null included, falls through to an empty name.
			return "";
		}
	}
}

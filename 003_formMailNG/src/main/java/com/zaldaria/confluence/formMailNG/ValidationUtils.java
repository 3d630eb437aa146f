/*
 * Holds the allowed validator and data type names as unmodifiable lists, plus string helpers:
 * getConcatString joins a collection as "a / b / c" (an empty one gives ""), and makeAttributeSafe
 * strips both quote kinds, turning a"b'c into abc and passing null through.
 */
package com.zaldaria.confluence.formMailNG;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ValidationUtils {

	public final static List validators =
			Collections.unmodifiableList(Arrays.asList(new String[]{"alpha", "num", "alphanum", "email", "phone"}));

	public final static List dataTypes =
			Collections.unmodifiableList(Arrays.asList(new String[]{"String", "int", "long", "boolean", "Boolean", "date"}));

	public static String getConcatString(Collection field) {
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = field.iterator(); iter.hasNext();) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(" / ");
			}
		}
		return sb.toString();
	}
	
	public static String makeAttributeSafe(String value) {
		return value == null ? null : value.replaceAll("[\"']","");
	}

}

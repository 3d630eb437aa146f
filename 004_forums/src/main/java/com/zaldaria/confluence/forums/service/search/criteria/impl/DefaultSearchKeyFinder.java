/*
 * Collects each letters-only word that is followed by optional spaces and a colon. For example,
 * "title:foo AND (author : bob)" gives {title, author}. A blank or null query returns an empty
 * set.
 */
package com.zaldaria.confluence.forums.service.search.criteria.impl;

import com.zaldaria.confluence.forums.service.search.criteria.SearchKeyFinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class DefaultSearchKeyFinder implements SearchKeyFinder {

	/**
	 * Group 1 may match nothing, so a key joined to other characters still matches: in "my_key:"
	 * the letters after the underscore give "key".
	 */
	private static final Pattern FIND_SEARCH_KEYS = Pattern.compile("([\\s\\(]*|^[\\s\\(]*)([a-zA-Z]+)(\\s*:)");
	private static final Integer FIND_SEARCH_KEYS_GROUP = 2;

	@Override
	public Set<String> findSearchKeys(String searchQuery) {
		if (StringUtils.isNotBlank(searchQuery)) {
			Set<String> searchKeys = new HashSet<>();
			Matcher matcher = FIND_SEARCH_KEYS.matcher(searchQuery);
			while (matcher.find()) {
				searchKeys.add(matcher.group(FIND_SEARCH_KEYS_GROUP));
			}
			return searchKeys;
		}
		return Collections.emptySet();
	}

}
